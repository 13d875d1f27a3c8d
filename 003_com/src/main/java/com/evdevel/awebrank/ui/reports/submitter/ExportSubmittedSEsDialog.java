/*
 * Modal dialog that writes the submitters listed by a SubmissionReportDialog to a UTF-8 CSV file
 * and can then open that file. The constructor builds a checkbox row, a path row and a button row,
 * and ShowDialog displays the dialog. Browse stores the chosen path in mExportPath and in
 * application preferences. Export runs ExportAction, which checks the path, saves the checkbox
 * states to project storage, confirms an overwrite, sets mFile and starts a Task that calls
 * ExportToCSV. ExportToCSV writes one line per named submitter and, if Preview is checked, opens
 * the file.
 */
package com.evdevel.awebrank.ui.reports.submitter;

import com.evdevel.AbstractApplication;
import com.evdevel.Task;
import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.project.Project;
import com.evdevel.awebrank.reports.ReportUtils;
import com.evdevel.awebrank.submission.Submitter;
import com.evdevel.awebrank.ui.UserInterface;
import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.util.EscapeDialog;
import com.evdevel.util.FileUtils;
import com.evdevel.util.JulianDay;
import com.evdevel.util.LocalizedDateFormats;
import com.evdevel.util.LocalizedStrings;
import com.evdevel.util.UrlOpener;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.Vector;
import java.util.logging.Level;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class ExportSubmittedSEsDialog extends EscapeDialog
{

    //Constructors

    public ExportSubmittedSEsDialog(
        SubmissionReportDialog submissionReportDialog, Project project)
    {
        super(
            submissionReportDialog,
            LocalizedStrings.getString(mStrBundle, kExportSubmittedSEs), true);
        
        mSubmissionReportDialog = submissionReportDialog;
        mProject = project;
        // The fields must be set before building, because GetButtonsPanel reads project storage
        // through mProject.
        BuildDialog();
    }

    //Methods
    
    private void BuildDialog()
    {
        JPanel panel = (JPanel) getContentPane();
        panel.setLayout(new GridBagLayout());

        GridBagConstraints constraintsMain = new GridBagConstraints();
        constraintsMain.gridy = 0;
        constraintsMain.gridx = 0;
        constraintsMain.weightx = 1;
        constraintsMain.gridwidth = 2;
        constraintsMain.insets = new Insets(5, 4, 2, 4);
        constraintsMain.fill = GridBagConstraints.HORIZONTAL;
        constraintsMain.anchor = GridBagConstraints.WEST;
        // The checkbox row has to be built before the button row, since GetButtonsPanel loads
        // saved states into mExportCommentsCheck and mPreview and would find them null otherwise.
        panel.add(GetCheckBoxesPanel(), constraintsMain);

        // Rows stack by raising gridy on the shared constraints; the rows after the first use even
        // 4-pixel insets.
        constraintsMain.gridy++;
        constraintsMain.insets = new Insets(4, 4, 4, 4);
        panel.add(GetSelectFilePanel(), constraintsMain);
        constraintsMain.gridy++;
        panel.add(GetButtonsPanel(), constraintsMain);

        pack();
    }
    
    public void ShowDialog()
    {
        setLocationRelativeTo(mSubmissionReportDialog);
        // The packed width grows by 50 pixels, so a 300-pixel dialog becomes 350, but the location
        // was already computed from the packed size.
        Dimension size = super.getSize();
        size.width = size.width + 50;
        setSize(size);
        setVisible(true);
    }

    public void HideDialog()
    {
        setVisible(false);
    }
    
    private JComponent GetCheckBoxesPanel()
    {
        JPanel checkboxPanel = new JPanel();

        // Both boxes start checked here, but LoadSettings replaces these states with the values
        // saved in the project.
        mExportCommentsCheck = new JCheckBox(
            LocalizedStrings.getString(mStrBundle, kExportComments), true);

        mPreview = new JCheckBox(
            LocalizedStrings.getString(mStrBundle, kPreviewButton), true);

        checkboxPanel.add(mExportCommentsCheck);
        checkboxPanel.add(mPreview);

        return checkboxPanel;
    }
    
    private JPanel GetSelectFilePanel()
    {
        JPanel panel = new JPanel(new GridBagLayout());
        panel.setBorder(
            BorderFactory.createCompoundBorder(
            BorderFactory.createCompoundBorder(
            BorderFactory.createEmptyBorder(0, 4, 4, 4),
            BorderFactory.createTitledBorder(
            LocalizedStrings.getString(mStrBundle, kFilePath) + ':')),
            BorderFactory.createEmptyBorder(0, 2, 6, 2)));

        GridBagConstraints constraints = new GridBagConstraints();
        constraints.gridy = 0;
        constraints.gridx = 0;
        constraints.insets = new Insets(2, 2, 2, 2);
        constraints.anchor = GridBagConstraints.WEST;
        constraints.fill = GridBagConstraints.HORIZONTAL;

        // The path comes from application preferences and defaults to the user's home folder,
        // which is a directory, so the first Export only opens the chooser.
        SetExportPath(GetLastSubmittedSEsExportPath());
        mExportTextField = new JTextField(mExportPath, 20);
        // The field is read-only, so ChooseFile is the only way to change mExportPath from the
        // dialog.
        mExportTextField.setEditable(false);
        // The text field takes all extra width, and the Browse button keeps its natural size.
        constraints.weightx = 1;
        panel.add(mExportTextField, constraints);
        constraints.gridx++;

        constraints.fill = GridBagConstraints.NONE;
        constraints.weightx = 0;

        mBrowse = new JButton(LocalizedStrings.getString(mStrBundle, kBrowse));
        mBrowse.addActionListener(
            new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    ChooseFile();
                }
            });

        panel.add(mBrowse, constraints);

        return panel;
    }
    
    private void ChooseFile()
    {
        // The chooser opens at the current export path.
        JFileChooser openFileChooser = new JFileChooser(mExportPath);
        if (openFileChooser.showOpenDialog(mBrowse) !=
            JFileChooser.APPROVE_OPTION)
        {
            return;
        }

        File file = openFileChooser.getSelectedFile();
        if (file != null)
        {
            String chosenFilePath = file.getPath();
            // The dot test looks at the whole path, not only the file name, so a path like
            // /home/a.b/list gets no .csv added, while /home/list becomes /home/list.csv.
            if (chosenFilePath.indexOf(".") == -1)
            {
                file = new File(chosenFilePath + ".csv");
            }

            SetExportPath(file.getAbsolutePath());
            // The chosen path is stored in preferences at once, even if the user then cancels the
            // export.
            SetLastSubmittedSEsExportPath(mExportPath);
            mExportTextField.setText(mExportPath);
        }
    }
    
    private JPanel GetButtonsPanel()
    {
        JPanel rootPanel = new JPanel(new BorderLayout());
        JPanel buttonsPanel = new JPanel();
        // A missing key reads as true, so both boxes are checked the first time a project uses
        // this dialog.
        LoadSettings(kSubmitterExportSelected, mExportCommentsCheck);
        LoadSettings(kSubmitterExportPreview, mPreview);

        mExport = new JButton(
                LocalizedStrings.getString(mStrBundle, kExportButton));
        mExport.addActionListener(new ExportAction());
        buttonsPanel.add(mExport);

        JButton cancelButton = new JButton(UserInterface.CANCEL_LABEL);
        cancelButton.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    HideDialog();
                }
            });

        buttonsPanel.add(cancelButton);
        rootPanel.add(buttonsPanel, BorderLayout.CENTER);

        return rootPanel;
    }
    
    /**
     * Null, empty or whitespace-only text such as "  " counts as blank.
     */
    public static boolean isBlank(String s)
    {
        return (s == null) || (s.trim().length() == 0);
    }
    
    /**
     * A value is quoted only if it contains the separator, a double quote, CR or LF, and inner
     * quotes are doubled. With a comma separator, a"b,c becomes "a""b,c".
     */
    private static String csvField(String value)
    {
        // The separator is read from ReportUtils on every call, so a change to it shows up on the
        // next export.
        String separator = String.valueOf(ReportUtils.csvSeparator());
        if (value.indexOf(separator) == -1 && value.indexOf('"') == -1 &&
            value.indexOf('\n') == -1 && value.indexOf('\r') == -1)
        {
            return value;
        }
        return "\"" + value.replaceAll("\"", "\"\"") + "\"";
    }
    
    private void SetExportPath(String exportPath)
    {
        mExportPath = exportPath;
    }
    
    public void SetLastSubmittedSEsExportPath(String value)
    {
        // The path is kept in application-wide preferences, while the checkbox states are kept per
        // project.
        AbstractApplication.getPreferences().put(kLastSubmittedSEsExportPath, value);
    }
    
    public String GetLastSubmittedSEsExportPath()
    {
        String defaultValue = kDefaultLastSubmittedSEsExportPath;

        return AbstractApplication.getPreferences().get(kLastSubmittedSEsExportPath,
            kDefaultLastSubmittedSEsExportPath);
    }
    
    private void LoadSettings(String key, JCheckBox cb)
    {
        // A missing key gives true.
        boolean value = mProject.GetProjectStorage().getBooleanPreference(key, true);
        cb.setSelected(value);
    }
    
    private void SaveSettings(String key, JCheckBox cb)
    {
        mProject.GetProjectStorage().setBooleanPreference(key, cb.isSelected());
    }
    
    private void ExportToCSV()
    {
        String textToInsert = "";
        BufferedWriter writer = null;

        try
        {
            // FileOutputStream replaces any existing content, and the text is encoded as UTF-8.
            writer = new BufferedWriter(new OutputStreamWriter(
                new FileOutputStream(mFile), "UTF-8")); //$NON-NLS-1$
            // Rows come from the report dialog's filtered list, and each element is cast to
            // Submitter.
            Vector submitterList = mSubmissionReportDialog.GetFilteredSEList();
            for (Iterator iter = submitterList.iterator(); iter.hasNext();)
            {
                Submitter submitter = (Submitter) iter.next();

                StringBuffer buffer = new StringBuffer();
                String name = submitter.getDisplayName();
                JulianDay date = submitter.getJulianDay();
                LocalizedDateFormats ldf = AbstractApplication.
                    GetDateFormatter();
                // A submitter with a blank name is skipped: the buffer stays empty and nothing is
                // written. Fields are appended only when present, so a row with no date puts its
                // details in the second column.
                if (!isBlank(name))
                {
                    buffer.append(csvField(name));
                    if (date != null)
                    {
                        buffer.append(ReportUtils.csvSeparator());
                        // The formatted date does not go through csvField, so it is never quoted.
                        buffer.append(ldf.formatJulianDay(date));
                    }

                    if (mExportCommentsCheck.isSelected())
                    {
                        String sd = submitter.getSavedDetails();
                        if (!isBlank(sd))
                        {
                            buffer.append(ReportUtils.csvSeparator());
                            buffer.append(csvField(sd));
                        }
                    }
                    buffer.append(AbstractApplication.LINE_SEPARATOR);
                }

                textToInsert = buffer.toString();
                // This test is what drops the empty lines left by submitters with blank names.
                if (!isBlank(textToInsert))
                {
                    writer.write(textToInsert);
                }
            }
        }
        catch (IOException ioe)
        {
            // A write failure is only logged as a warning together with the file path, and
            // whatever lines were already written stay in the file.
            AbstractApplication.log(Level.WARNING,
                LocalizedStrings.getString(mStrBundle, kExportError) + ' ' + 
                mFile.getPath(), ioe);
        }
        finally
        {
            if (writer != null)
            {
                try
                {
                    // Errors while closing are ignored.
                    writer.close();
                }
                catch (IOException ioe)
                {
                }
            }
        }

        // The preview step runs after the write whether or not it failed.
        if (!mPreview.isSelected())
        {
            return;
        }
        try
        {
            // The file is opened by way of its URL string.
            new UrlOpener(mStrBundle).open(FileUtils.toUrl(mFile).toString());
        }
        catch (java.net.MalformedURLException mue)
        {
            // This message comes from the application-level bundle, formatted with the file.
            AbstractApplication.log(Level.SEVERE, LocalizedStrings.format(
                AbstractApplication.getResourceBundle(), kOpenPreview, mFile),
                mue);
        }
    }
    
    /**
     * Handles the Export button: it checks the path, saves settings, asks before overwriting and
     * starts the write.
     */
    class ExportAction extends AbstractAction
    {
        public ExportAction()
        {
        }
        public void actionPerformed(ActionEvent e)
        {
            // With no path set, or with a folder as the path, Export only opens the chooser. The
            // user has to press Export again to write the file.
            if (ExportSubmittedSEsDialog.isBlank(mExportPath) ||
                new File(mExportPath).isDirectory())
            {
                ChooseFile();
                return;
            }

            // Settings are saved and the dialog hidden before the overwrite prompt, so cancelling
            // that prompt still keeps the checkbox states.
            SaveSettings(kSubmitterExportSelected, mExportCommentsCheck);
            SaveSettings(kSubmitterExportPreview, mPreview);
            HideDialog();
            // mFile is the shared field that ExportToCSV writes to.
            mFile = new File(mExportPath);
            if (mFile.exists())
            {
                // The OK button returns OK_OPTION, which has the same value as YES_OPTION, so the
                // comparison lets OK through and stops on Cancel or on closing the prompt.
                if (JOptionPane.showConfirmDialog(
                    AbstractUserInterface.getMainFrame(),
                    mStrBundle.getString(kOverwriteMsg),
                    mStrBundle.getString(kOverwriteTitle),
                    JOptionPane.OK_CANCEL_OPTION)
                        != JOptionPane.YES_OPTION)
                {
                    return;
                }
            }
            // The write is done by a Task started here, and actionPerformed returns without
            // waiting for it.
            new Task()
            {
                public void run()
                {
                    ExportToCSV();
                }
            } //End of anonymous class definition.
            .start();
        }
    }

    //Members

    private SubmissionReportDialog mSubmissionReportDialog;
    private JTextField mExportTextField;
    private JCheckBox mExportCommentsCheck;
    private JCheckBox mPreview;
    private JButton mBrowse;
    private JButton mExport;
    /**
     * This is the current target path, shared by the path field, ChooseFile and ExportAction.
     */
    private String mExportPath;
    /**
     * Only ExportAction sets this, just before it starts the Task that runs ExportToCSV.
     */
    private File mFile;
    private Project mProject;
    
    private final static String kOverwriteMsg = "prj.targetOverwriteConfirmation";
    private final static String kOverwriteTitle = "prj.targetOverwriteTitle";
    private final static String kExportError = "file.export.error";
    private final static String kLastSubmittedSEsExportPath = 
        "Submitter.ExportAction.kLastSubmittedSEsExportPath";
    /**
     * The user's home folder is used as a starting folder, not as a file name.
     */
    private final static String kDefaultLastSubmittedSEsExportPath =
        System.getProperty("user.home");
    /**
     * Project-storage key for the export-comments checkbox.
     */
    private final static String kSubmitterExportSelected =
        "Submitter.export.sel";
    /**
     * Project-storage key for the preview checkbox.
     */
    private final static String kSubmitterExportPreview =
        "Submitter.export.preview";
    private final static String kExportSubmittedSEs =
        "ses.submit.export";
    private final static String kExportComments = "comments.export";
    private final static String kPreviewButton = "button.preview";
    private final static String kExportButton = "button.export";
    private final static String kOpenPreview = "header.footer.preview.open";
    private final static String kBrowse = "pref.tab.reportdirbrowse";
    private final static String kFilePath = "file.path";
    /**
     * Shared bundle that supplies every label and message key above except kOpenPreview.
     */
    private static final ResourceBundle mStrBundle =
        Application.getResourceBundle();
}
