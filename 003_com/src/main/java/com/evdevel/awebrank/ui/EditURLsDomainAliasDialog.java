/*
 * Dialog for editing the aliases of one domain value. The user can type an alias, remove the
 * selected one, or import many, either typed into a text dialog or read from a text file, and can
 * set whether the domain is shown for aliases. Aliases already on the domain (mDomainAliases) and
 * ones added here (mAddedAliases) are kept in separate lists. The two are merged through
 * EditURLs.mergeSorted each time the JList is refreshed. The caller builds the dialog, calls
 * Display and then checks IsOkActionSelected; only OK writes the merged list and the checkbox back
 * to the domain. The last import path is kept in project storage, or in the new-preferences map
 * when there is no project.
 */
package com.evdevel.awebrank.ui;

import com.evdevel.AbstractApplication;
import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.db.DomainValue;
import com.evdevel.awebrank.project.Project;
import com.evdevel.ui.AbstractTypeDialog;
import com.evdevel.ui.CustomScrollPane;
import com.evdevel.util.EscapeDialog;
import com.evdevel.util.FileUtils;
import com.evdevel.util.LocalizedStrings;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.ResourceBundle;
import java.util.logging.Level;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;

import org.jfree.ui.ExtensionFileFilter;

/**
 *  This dialog allows a user to set the aliases of a selected domain.
 *
 */
class EditURLsDomainAliasDialog extends EscapeDialog
{    
    
    private Project mProject;    
    /**
     * Preference map used in place of project storage when mProject is null; it is also handed to
     * the encoding editor.
     */
    private HashMap mNewPreferences;
    private JDialog mDialog;
    private DomainValue mSelectedDomain;   
    private static final ResourceBundle mStrBundle = Application.getResourceBundle();
   
    /**
     * Aliases already on the domain, loaded by Display; Remove deletes from here as well as from
     * mAddedAliases.
     */
    private ArrayList mDomainAliases;
    /**
     * Aliases added in this dialog. Typed single adds skip duplicates within this list and the
     * domain name itself. File and typed-dialog imports append every row as it comes.
     */
    private ArrayList mAddedAliases;
    private JList mDomainAliasesUIList;
    private JCheckBox mForAliasShowDomain;
    private JTextField mDomainAliasesText;
    /**
     * Holds kOKAction or kCancelAction. It starts as cancel, so closing the dialog without OK
     * reads as cancelled.
     */
    private int mSelectedAction;
    private ProjectValueEditor mEncodingChooser;
    private JButton importBtn;
    private static final String kLastImportPath = "EditDomainAliases.ImportDomainAliasesFromFileAction.kImportLastPath";
    /**
     * Starting folder for the file chooser when no import path has been saved yet.
     */
    private final String kDefaultLastImportPath = System.getProperty("user.home");    
    private static final int kOKAction = 0;
    private static final int kCancelAction = -1;

    EditURLsDomainAliasDialog(Project Storage, DomainValue selectedDomain, HashMap newPreferences, JDialog parentDialog) {
        super(parentDialog, LocalizedStrings.getString(mStrBundle,"addurl.title"), true);               
        mProject = Storage;
        mSelectedDomain = selectedDomain;  
        mNewPreferences = newPreferences;
        mDialog = parentDialog;
        // Holds the url.encoding value used to decode imported files.
        mEncodingChooser = new ProjectValueEditor(mProject, mNewPreferences,mDialog,"url.encoding");
       
        JPanel pane = (JPanel) this.getContentPane();
        pane.setLayout(new BorderLayout());
       
        mSelectedAction = kCancelAction;
        mDomainAliases = new ArrayList();
        mAddedAliases = new ArrayList();
        pane.add(GetDomainAliasesPanel());
        setSize(300, 300);
        setLocationRelativeTo(mDialog);
    }
        
       
    boolean IsOkActionSelected()
    {
        return(mSelectedAction == kOKAction);
    }

    /**
     * Does nothing when no domain is selected. Otherwise it copies the domain's aliases into
     * mDomainAliases and fills the list and the checkbox before showing the dialog.
     */
    void Display() {
        if (mSelectedDomain == null) {
            return;            
        }  
        ArrayList aliases = mSelectedDomain.GetAliases();
        mDomainAliases.addAll(aliases);
        mDomainAliasesUIList.setListData(EditURLs.mergeSorted(mAddedAliases, mDomainAliases, null));
        mForAliasShowDomain.setSelected(mSelectedDomain.GetForAliasShowDomain());
       
        setVisible(true);       
    }
    
    /**
     * Collapses each run of consecutive '*' into a single '*' and keeps every other character. For
     * example, "a**.b***c" becomes "a*.b*c": the first '*' of a run sets the flag, the following
     * ones are dropped, and any other character clears the flag. Returns null for null input.
     */
    private String CreateValidDomainAliasWildCard(String theDomainAliasPattern)
    {
        if(theDomainAliasPattern == null) return null;
        StringBuffer aliasWildcard = new StringBuffer();
        char currentChar;
        boolean isWildCardChar = false;
        
        for(int i = 0, L = theDomainAliasPattern.length(); i < L;) {
            currentChar = theDomainAliasPattern.charAt(i++);
            switch(currentChar)  {
                case '*':{
                    if(!isWildCardChar) {
                        isWildCardChar = true;
                        aliasWildcard.append(currentChar);
                    } 
                }break;   
                 default:{
                    isWildCardChar = false;
                    aliasWildcard.append(currentChar);      
                }
            }
        }
        return aliasWildcard.toString();
    }
    
    /**
     * Builds the panel and creates the list and checkbox that Display later fills, so it must run
     * in the constructor before Display.
     */
    private JPanel GetDomainAliasesPanel()
    {
        mDomainAliasesUIList = new JList();
        mDomainAliasesUIList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);      
        JPanel p5 = new JPanel(new BorderLayout(5, 0));
        mDomainAliasesText = new JTextField();
        p5.setBorder(BorderFactory.createTitledBorder(LocalizedStrings.getString(Application.getResourceBundle(),"domain.alias")));
        JButton addB = new JButton(LocalizedStrings.getString(Application.getResourceBundle(),"button.add"));

        ActionListener addAction = new ActionListener() {
            
            public void actionPerformed(ActionEvent e)
            {
                // Input is trimmed and lowercased, and blank input is ignored.
                String alias = mDomainAliasesText.getText().trim().toLowerCase(); //Everything is lowercase
                if ((alias.length() == 0)){
                    return;
                }                
                String aliasWildCard = alias; 
                if (aliasWildCard.indexOf('*')!=-1) {
                    aliasWildCard =  CreateValidDomainAliasWildCard(aliasWildCard);
                }
                // The alias is skipped when it equals the domain name, ignoring case, or is
                // already in mAddedAliases. Either way the list is refreshed and the text field is
                // cleared.
                if (!aliasWildCard.equalsIgnoreCase(mSelectedDomain.GetDomain()) && !mAddedAliases.contains(aliasWildCard)) {
                    mAddedAliases.add(aliasWildCard);
                }
                
                mDomainAliasesUIList.setListData(EditURLs.mergeSorted(mAddedAliases, mDomainAliases, null));
                mDomainAliasesText.setText("");            
            }
        };
        addB.addActionListener(addAction);
        // Pressing Enter in the text field runs the same add as the button.
        mDomainAliasesText.addActionListener(addAction);

        JButton rmB = new JButton(LocalizedStrings.getString(Application.getResourceBundle(),"button.remove"));
        rmB.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e)
            {
                String selected = (String) mDomainAliasesUIList.getSelectedValue();
                if (selected == null) {
                    return;
                }
                // The shown value may come from either list, so it is removed from both.
                mDomainAliases.remove(selected);
                mAddedAliases.remove(selected);
                mDomainAliasesUIList.setListData(EditURLs.mergeSorted(mAddedAliases, mDomainAliases, null));
            }
        });    
        
        importBtn = new JButton(LocalizedStrings.getString(mStrBundle,"button.import"));
        ImportAction importAction = new ImportAction();        
        importBtn.addActionListener(importAction);
        
        JButton okButton = new JButton(LocalizedStrings.getString(Application.getResourceBundle(),"button.ok"));
        JButton cancelButton = new JButton(LocalizedStrings.getString(Application.getResourceBundle(),"button.cancel"));
        okButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e)
            {                
                // Only here are changes written back: the merged list replaces the domain's
                // aliases and the checkbox state is stored.
                mSelectedDomain.SetAliases(EditURLs.mergeSorted(mAddedAliases, mDomainAliases, null));                
                mSelectedDomain.SetForAliasShowDomain(mForAliasShowDomain.isSelected());
                mSelectedAction = kOKAction;
                setVisible(false);
            }            
        });
        cancelButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e)
            {
                mSelectedAction = kCancelAction;
                setVisible(false);
            }
        });        
        JPanel p3 = new JPanel(new GridLayout(3, 1, 3, 3));
        p3.add(addB);
        p3.add(rmB);  
        p3.add(importBtn);        
        JPanel p2 = new JPanel(new BorderLayout());
        p2.add(p3, BorderLayout.NORTH);

        JPanel p4 = new JPanel(new FlowLayout());
        p4.add(okButton);
        p4.add(cancelButton);
        
        JPanel p6 = new JPanel(new BorderLayout(0, 3));
        p6.add(mDomainAliasesText, BorderLayout.NORTH);
        p6.add(new CustomScrollPane(mDomainAliasesUIList), BorderLayout.CENTER);
        mForAliasShowDomain = new JCheckBox(LocalizedStrings.getString(mStrBundle,"for.alias.show.domain"));
       
        p6.add(mForAliasShowDomain, BorderLayout.SOUTH);
        p5.add(p2, BorderLayout.EAST);
        p5.add(p6, BorderLayout.CENTER);
        p5.add(p4, BorderLayout.SOUTH);
        return p5;
    }
    
    private void ImportFromFile()
    {                     
        // Opens at the last saved path. Cancelling the chooser returns without changing anything.
        JFileChooser fileChooser = new JFileChooser(GetLastExportPath());
        fileChooser.addChoosableFileFilter(new ExtensionFileFilter("TXT " + LocalizedStrings.getString(mStrBundle,"files"),".txt"));
        if (fileChooser.showOpenDialog(importBtn) != JFileChooser.APPROVE_OPTION)
            return;
        File exportFile = fileChooser.getSelectedFile();
        
        BufferedReader closeableObject = null;
        try {            
            if (exportFile == null) {
                return;
            }
            if (exportFile.exists() && exportFile.canRead()) {
                // Only files that FileUtils.isAscii rejects go through the encoding editor. Either
                // way, the reader decodes with the value the editor holds afterwards.
                if (!FileUtils.isAscii(exportFile)){
                   mEncodingChooser.editValue();                  
                }
                // The full file path is saved, not its folder. JFileChooser uses the parent folder
                // when given a path that is not a directory.
                SetLastExportPath(exportFile.getAbsolutePath());                
                closeableObject = new BufferedReader(new InputStreamReader(new FileInputStream(exportFile), mEncodingChooser.getValue()));
                ImportAliasesFromReader(closeableObject);
            } else {
                // A missing or unreadable file gives a warning dialog and nothing is imported.
                JOptionPane.showMessageDialog(null,
                    mStrBundle.getString("prj.targetErrorText"),
                    mStrBundle.getString("prj.targetErrorTitle"),
                    JOptionPane.WARNING_MESSAGE);
            }
        } catch (IOException ioe) {
            // Read errors are logged with the file path. Lines read before the error stay in
            // mAddedAliases, but the list is not refreshed.
            AbstractApplication.log(Level.WARNING, LocalizedStrings.getString(mStrBundle,"file.import.error") + " "
                                     + exportFile.getPath(), ioe);            
        } finally {
            // The reader is closed even after a failed read; an error while closing is ignored.
            if (closeableObject != null) {
                try {
                    closeableObject.close();
                } catch (IOException ex) {
                }
            }
        }
    }
    
    /**
     * Saves to project storage when a project exists, otherwise to the new-preferences map; with
     * neither, nothing is saved.
     */
    public void SetLastExportPath(String path) {
        if (mProject != null) {
            mProject.GetStorage().savePreference(kLastImportPath, path);
        } else if (mNewPreferences != null ) {
            mNewPreferences.put(kLastImportPath, path);
        }
    }
    
    /**
     * Uses the same lookup order as SetLastExportPath and falls back to the user's home folder
     * when nothing is stored.
     */
    public String GetLastExportPath() {
        String result = kDefaultLastImportPath;
        if (mProject != null) {
            result = mProject.GetStorage().getPreference(kLastImportPath, kDefaultLastImportPath);
        } else if (mNewPreferences != null ) {
            String lastExport = (String)mNewPreferences.get(kLastImportPath);
            if (lastExport != null) {
                result = lastExport;
            }
        }
        return result;
    } 
    
    
    /**
     * Each line is lowercased and appended without trimming or duplicate checks, so blank lines
     * are kept as empty aliases. A null reader is ignored.
     */
    public void ImportAliasesFromReader(BufferedReader bufferedReader) throws IOException 
    {        
        if (bufferedReader == null) {
            return;
        }
        String importedString = null;
        while ((importedString = bufferedReader.readLine()) != null) {            
            mAddedAliases.add(importedString.toLowerCase());
        }        
        mDomainAliasesUIList.setListData(EditURLs.mergeSorted(mAddedAliases, mDomainAliases, null));
    }
    
    /**
     * Shows a popup under the import button offering typed entry or import from a file.
     */
    class ImportAction extends AbstractAction
    {        
        public void actionPerformed(ActionEvent e)
        {
            JButton importTypeButton = (JButton)e.getSource();
            int height = importTypeButton.getHeight();
            JPopupMenu importTypePopupMenu = new JPopupMenu();
            
            JMenuItem menuItem1 = new JMenuItem(LocalizedStrings.getString(mStrBundle,"type.website.aliases.title") + "...");
            JMenuItem menuItem2 = new JMenuItem(LocalizedStrings.getString(mStrBundle,"keyimport.fromfile"));
            importTypePopupMenu.add(menuItem1);
            importTypePopupMenu.add(menuItem2);
            
            menuItem1.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    (new TypeAliasesDialog()).setVisible(true);
                }
            });
            
            menuItem2.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    ImportFromFile();
                }
            });
            
            // A y offset equal to the button height places the menu directly below the button.
            importTypePopupMenu.show(importTypeButton,0 ,height);           
        }
    }
    
    class TypeAliasesDialog extends AbstractTypeDialog
    {
        public TypeAliasesDialog()
        {
            super(mDialog, 
                LocalizedStrings.getString(AbstractApplication.getResourceBundle(),"type.website.aliases.title"),LocalizedStrings.getString(AbstractApplication.getResourceBundle(),
                "type.website.aliases.tip"),true); 
        }
        
        /**
         * Trims the whole text and ignores it when null or empty. Otherwise it splits the text on
         * newlines and appends each row, trimmed and lowercased. For example, "a\n\nb" adds "a",
         * "" and "b".
         */
        public void ImportType(String importedString)
        {
            if (importedString == null) {
                return;
            }
            importedString = importedString.trim();
            if (importedString.length() == 0) {
                return;
            }
            String[] rows = importedString.split("\n");
            String value = null;
            for (int i = 0; i < rows.length; i++) {
                value = rows[i].trim().toLowerCase();                
                mAddedAliases.add(value);
            }
            mDomainAliasesUIList.setListData(EditURLs.mergeSorted(mAddedAliases, mDomainAliases, null));
        }
    }

}
