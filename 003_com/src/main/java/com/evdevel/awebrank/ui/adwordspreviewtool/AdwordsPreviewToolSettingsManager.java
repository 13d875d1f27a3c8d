/*
 * Runs a modal dialog for managing the list of Ads Preview locations (host, country, region, city,
 * language) kept in application storage. The outer dialog loads the stored list into mData, keeps
 * a copy of it in mInitialData, and shows mData sorted by display text. Add and Modify open the
 * inner EditAdwordsItem dialog, Import merges entries from a tab-separated file, and Remove
 * deletes after a confirmation. Every change is made to mData and then shown through Reload. OK
 * writes mData back only when ListChanged finds a difference from the copy, then rebuilds the
 * search engine registry and notifies the project; Cancel only hides the dialog.
 */
package com.evdevel.awebrank.ui.adwordspreviewtool;

import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.SearchEngineRegistry;
import com.evdevel.awebrank.project.Project;
import com.evdevel.awebrank.searchengine.IGoogleAdwordsPreviewLanguages;
import com.evdevel.awebrank.searchengine.ISearchEngine;
import com.evdevel.awebrank.ui.UserInterface;
import com.evdevel.ui.JCombo;
import com.evdevel.util.EscapeDialog;
import com.evdevel.util.LocalizedStrings;
import com.evdevel.util.ToStringComparator;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.logging.Level;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;

/**
 * Allows the user to specify a number of server settings for Ads Preview Tool
 *
 */
public class AdwordsPreviewToolSettingsManager extends EscapeDialog {
    private JButton mAdd;
    private JButton mRemove;
    private JButton mEdit;
    private JButton mCancel;
    private JButton mOk;
    private JButton mImport;
    private JList mList;
    /**
     * Working list shown in mList; add, edit, import and remove all change this Vector, and
     * SaveList stores its contents.
     */
    private Vector mData;
    /**
     * Copy of the stored list taken at construction, used only by ListChanged to decide whether OK
     * needs to save anything.
     */
    private Vector mInitialData;
    /**
     * Project told through NotifyAllChanged after a save, so views built from the search engine
     * settings can refresh.
     */
    private Project mProject;
   

    private static final ResourceBundle mStrBundle = Application.getResourceBundle();

    /**
     * Builds a modal dialog owned by the main frame; all widgets, data and listeners are set up in
     * BuildPanel before the size and position are set.
     */
    public AdwordsPreviewToolSettingsManager(Project project) {
        super(UserInterface.getMainFrame(), LocalizedStrings.getString(mStrBundle, "adwords.settings.manager"), true);
        mProject = project;
        BuildPanel();
        setSize(400, 400);
        setLocationRelativeTo(UserInterface.getMainFrame());
    }

    /**
     * Loads the stored locations, lays out the list with OK/Cancel below and the action buttons to
     * the right, and wires each button to its handler.
     */
    private void BuildPanel() {
        mOk = new JButton(UserInterface.okLabel);
        mCancel = new JButton(UserInterface.cancelLabel);
        mRemove = new JButton(LocalizedStrings.getString(mStrBundle, "button.remove"));
        mEdit = new JButton(LocalizedStrings.getString(mStrBundle, "button.modify"));
        mAdd = new JButton(LocalizedStrings.getString(mStrBundle, "button.add"));
        mImport = new JButton(LocalizedStrings.getString(mStrBundle, "import.from.csv.menu.item"));
        mImport.setToolTipText(LocalizedStrings.getString(mStrBundle, "import.csv.preview"));
        mList = new JList();
        mList.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        mData = new Vector();
        mInitialData = new Vector();

        // When storage returns null, both mData and mInitialData stay empty, so the dialog opens
        // with an empty list and ListChanged compares against an empty copy.
        ArrayList temp = Application.GetStorage().getAdwordsSettings();
        if (temp != null) {
            mData.addAll(temp);
            CopyData();
        }

        // Sorting happens after CopyData, so the copy keeps storage order; that is harmless
        // because ListChanged compares sizes and containment, not positions.
        Collections.sort(mData, new ToStringComparator());
        mList.setListData(mData);

        JPanel content = (JPanel) getContentPane();
        content.setLayout(new BorderLayout(3, 3));

        JPanel south = new JPanel(new FlowLayout());
        south.add(mOk);
        south.add(mCancel);

        content.add(south, BorderLayout.SOUTH);
        content.add(new JLabel(LocalizedStrings.getString(mStrBundle, "adwords.settings.desc")), BorderLayout.NORTH);

        JPanel east = new JPanel(new BorderLayout());
        // Five rows for four buttons: the empty label in the fourth row leaves a gap that
        // separates Remove from the other actions.
        JPanel tempPanel = new JPanel(new GridLayout(5, 1, 3, 3));
        tempPanel.add(mAdd);
        tempPanel.add(mEdit);
        tempPanel.add(mImport);
        tempPanel.add(new JLabel());
        tempPanel.add(mRemove);
        east.add(tempPanel, BorderLayout.NORTH);

        mAdd.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // A null argument tells EditAdwordsItem to create a new entry rather than replace
                // an existing one.
                EditAdwordsItem editItem = new EditAdwordsItem(null);
                editItem.setVisible(true);
            }
        });

        mImport.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                ImportFromCSV();
            }
        });

        mEdit.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                AdwordsPreviewLocation selected = (AdwordsPreviewLocation) mList.getSelectedValue();
                if (selected == null) {
                    return;
                }

                EditAdwordsItem editItem = new EditAdwordsItem(selected);
                editItem.setVisible(true);
            }
        });

        mRemove.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                AdwordsPreviewLocation selected = (AdwordsPreviewLocation) mList.getSelectedValue();
                if (selected == null) {
                    return;
                }

                // Anything but an explicit Yes, including closing the confirmation box, leaves the
                // list unchanged.
                if (JOptionPane.showConfirmDialog(AdwordsPreviewToolSettingsManager.this,
                        LocalizedStrings.format(mStrBundle, "adwords.settings.delete", selected.toString()),
                        LocalizedStrings.getString(mStrBundle, "warning"),
                        JOptionPane.YES_NO_OPTION,
                        JOptionPane.WARNING_MESSAGE) != JOptionPane.YES_OPTION) {
                    return;
                }

                // Removal needs no re-sort, because taking an element out of a sorted Vector keeps
                // the rest in order.
                mData.remove(selected);
                Reload();
            }
        });

        mCancel.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Nothing is written to storage here; edits stay only in this dialog object's
                // mData.
                AdwordsPreviewToolSettingsManager.this.setVisible(false);
            }
        });

        mOk.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Saving happens before hiding so that the registry and project are updated by the
                // time control returns to whoever showed this modal dialog.
                SaveList();
                AdwordsPreviewToolSettingsManager.this.setVisible(false);
            }
        });

        content.add(east, BorderLayout.EAST);
        content.add(new JScrollPane(mList), BorderLayout.CENTER);
        content.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
    }

    /**
     * Opens a file chooser at the last import folder (the user's home folder on first use) and
     * returns the chosen file, or null on cancel, no selection or a directory.
     */
    private File ChooseFile() {
        String currentDir = Application.GetStorage().getString("PreviewSettingsImportPath",
                System.getProperty("user.home"));

        JFileChooser chooser = new JFileChooser(currentDir);

        if (chooser.showOpenDialog(UserInterface.getMainFrame()) != JFileChooser.APPROVE_OPTION) {
            return null;
        }

        File f = chooser.getSelectedFile();

        if (f == null) {
            return null;
        }

        // Directories are rejected here so that ImportFromCSV only ever opens a regular file path.
        if (f.isDirectory()) {
            return null;
        }

        // Remembering the parent folder makes the next import start where this one was picked.
        String savePath = f.getParentFile().getAbsolutePath();
        Application.GetStorage().setString("PreviewSettingsImportPath", savePath);

        return f;
    }

    /**
     * Reads one location per line, with tab-separated columns in the order host, country, region,
     * city, language, then merges the new entries into mData without duplicates.
     */
    private void ImportFromCSV() {
        File f = ChooseFile();
        if (f == null) {
            return;
        }

        FileInputStream fIs = null;
        BufferedReader br = null;
        ArrayList<AdwordsPreviewLocation> imported = new ArrayList<AdwordsPreviewLocation>();
        
        try {
            fIs = new FileInputStream(f);
            br = new BufferedReader(new InputStreamReader(fIs));

            String line;
            StringTokenizer t;
            while ((line = br.readLine()) != null) {
                // Blank or whitespace-only lines are skipped rather than turned into empty
                // locations.
                if (line.trim().length() <= 0) {
                    continue;
                }

                // StringTokenizer treats consecutive tabs as a single separator, so an empty
                // column produces no token and the values after it shift one column to the left;
                // columns missing at the end stay null.
                t = new StringTokenizer(line.trim(), "\t");

                String host = null;
                String country = null;
                String region = null;
                String city = null;
                String language = null;
                if (t.hasMoreTokens()) {
                    host = t.nextToken();
                }
                if (t.hasMoreTokens()) {
                    country = t.nextToken();
                }
                if (t.hasMoreTokens()) {
                    region = t.nextToken();
                }
                if (t.hasMoreTokens()) {
                    city = t.nextToken();
                }
                if (t.hasMoreTokens()) {
                    language = t.nextToken();
                }
                
                // The region is stored as country and region joined by a dash. For example,
                // country "US" and region "CA" give "US-CA". No region column gives "", as stored.
                AdwordsPreviewLocation loc = new AdwordsPreviewLocation(
                        host, country, region == null ? "" : country + "-" + region, city, language);
                
                imported.add(loc);
            }

            // Entries are merged only after the whole file has been read, so a read failure leaves
            // mData as it was.
            if (imported.size() > 0) {
                for (int i = 0, lim = imported.size(); i < lim; ++i) {
                    AdwordsPreviewLocation loc = imported.get(i);
                    // Each accepted entry goes into mData before the next check, so a line whose
                    // display text repeats an earlier line of the same file is skipped as well as
                    // one matching an existing entry.
                    if (!ContainsName(loc)) {
                        mData.add(loc);
                    }
                }

                Collections.sort(mData, new ToStringComparator());

                Reload();
            }

        } catch (Exception e) {
            // Failures are only logged and the user sees no message; the finally block still
            // closes the streams.
            Application.log(Level.INFO,"An error occurred while importing preview settings",e);
            
            return;
        } finally {
            // The file stream and the reader are closed separately, each in its own try, so a
            // failure closing one does not stop the other from being closed.
            if (fIs != null) {
                try {
                    fIs.close();
                } catch (Exception e1) {
                }
            }

            if (br != null) {
                try {
                    br.close();
                } catch (Exception e2) {
                }
            }

        }

    }

    /**
     * Does nothing when the list matches the copy taken at construction; otherwise it stores a
     * copy of mData as an ArrayList.
     */
    private void SaveList() {
        if (ListChanged()) {
            ArrayList temp = new ArrayList(mData);
            Application.GetStorage().saveAdwordsSettings(temp);

            // The registry is reset and refilled from storage after the save, so setLocalSettings
            // reads back the list that was just written rather than the old one.
            SearchEngineRegistry.reset();
            SearchEngineRegistry.setLocalSettings(Application.GetStorage().getLocalSettings(),
                    Application.GetStorage().getAdwordsSettings());

            mProject.NotifyAllChanged();
        }
    }

    /**
     * Reports a change when the sizes differ, or, with equal sizes, when some current entry is not
     * found in the copy according to AdwordsPreviewLocation's equals.
     */
    private boolean ListChanged() {
        boolean ret = false;

        if (mInitialData.size() != mData.size()) {
            ret = true;
        }

        if (!ret) {
            // With equal sizes, removing one entry and adding another leaves the count the same;
            // this containment check is what detects that case.
            ret = !mInitialData.containsAll(mData);
        }

        return ret;
    }

    /**
     * Fills mInitialData with new AdwordsPreviewLocation objects built from each stored entry's
     * getters through the seven-argument constructor, so the copy is made of separate objects from
     * the ones in mData.
     */
    private void CopyData() {
        for (int i = 0; i < mData.size(); i++) {
            AdwordsPreviewLocation temp = (AdwordsPreviewLocation) mData.get(i);
            
            AdwordsPreviewLocation temp2 = new AdwordsPreviewLocation(
                    temp.getLanguageName(), 
                    temp.getFallbackCountryName(),
                    temp.getCountryCode(), 
                    temp.getFallbackRegionName(), 
                    temp.getRegionCode(), 
                    temp.getFallbackLanguageName(), 
                    temp.getLanguageCode());
            
            mInitialData.add(temp2);
        }
    }
    
    /**
     * Duplicate test used by add, edit and import: two locations count as the same when their
     * toString texts are equal, checked by a linear scan of mData.
     */
    private boolean ContainsName(AdwordsPreviewLocation item) {
        for (int i = 0; i < mData.size(); i++) {
            AdwordsPreviewLocation loc = (AdwordsPreviewLocation)mData.get(i);
            if (loc.toString().equals(item.toString())){
                return true;
            }
        }
        return false;
    }

    /**
     * Adds a location to mData and re-sorts by display text, so the new entry appears in its
     * alphabetical place rather than at the end.
     */
    private void AddAdwordsPreviewToolUIItem(String host, String country, String region, String city, String language) {
        AdwordsPreviewLocation item = new AdwordsPreviewLocation(host, country, region, city, language);

        mData.add(item);

        Collections.sort(mData, new ToStringComparator());
        Reload();
    }

    /**
     * Called after each change to mData so that the list shows the current contents.
     */
    private void Reload() {
        mList.setListData(mData);
        mList.repaint();
    }
    
    /**
     * Collects the country codes named by keys of the form "country.xx" in the search engine
     * bundle, upper-cased and in the bundle's enumeration order.
     */
    public static Vector GetRawCountryCodes() {
        ResourceBundle bundle = SearchEngineRegistry.getInstance().getResourceBundle();      
        Vector countries = new Vector();
 
        Enumeration keys = bundle.getKeys();
        while(keys.hasMoreElements()){
            String key = (String)keys.nextElement();
            if (key.startsWith("country.")) {
                String value = key.substring("country.".length());
                
                // Only suffixes of at most two characters are kept: "country.us" gives "US", while
                // a key such as "country.usa" is skipped.
                if (value.length() > 2) {
                    continue;
                }
                
                value = value.toUpperCase();
                countries.add(value);
            }
        }

        return countries;
    }
    
    /**
     * Sorted version of GetRawCountryCodes, used to fill the country combo box in alphabetical
     * code order.
     */
    public static Vector GetCountryCodes() {
        Vector countries = GetRawCountryCodes();
        
        Collections.sort(countries);
        return countries;
    }

    /**
     * Returns the language codes offered by the Google engine, or a single empty choice when that
     * engine does not provide preview languages.
     */
    private static String[] GetLanguages() {
        ISearchEngine tempEngine = SearchEngineRegistry.getInstance().getEngineBySubName("Google");

        // instanceof is also false when no engine matches the name, so a missing engine falls back
        // to the single empty choice instead of failing.
        if (!(tempEngine instanceof IGoogleAdwordsPreviewLanguages)) {
            String[] temp = {""};

            return temp;
        }

        return ((IGoogleAdwordsPreviewLanguages) tempEngine).GetLanguages();
    }

    /**
     * Inner modal dialog that edits one location; it reads and changes the outer dialog's mData
     * through ContainsName and AddAdwordsPreviewToolUIItem.
     */
    class EditAdwordsItem extends EscapeDialog {
        private JTextField mHost;
        private JComboBox mCountryBox;
        private JComboBox mRegionBox;
        private JLabel mRegionLabel;
        private JTextField mCity;
        private JComboBox mLanguage;
        private JButton mOkButton;
        private JButton mCancelButton;
        /**
         * Entry being edited, or null when the dialog was opened to add a new one; DoOk chooses
         * its branch on this.
         */
        private AdwordsPreviewLocation mEditObject;

        public EditAdwordsItem(AdwordsPreviewLocation edit) {
            // Owned by the outer dialog and modal, so setVisible(true) in the Add and Modify
            // handlers blocks until DoOk or DoCancel hides it.
            super(AdwordsPreviewToolSettingsManager.this, AdwordsPreviewToolSettingsManager.this.getTitle(), true);

            setSize(400, 300);
            setLocationRelativeTo(AdwordsPreviewToolSettingsManager.this);

            mEditObject = edit;

            // The combo box holds raw upper-case codes; the renderer below only changes the
            // displayed text, so getSelectedItem still returns a code such as "US".
            mCountryBox = new JCombo(GetCountryCodes());
            mCountryBox.setRenderer(new DefaultListCellRenderer() {
                public Component getListCellRendererComponent(JList list,
                        Object value,
                        int index, boolean isSelected, boolean cellHasFocus) {
                    Component result = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

                    final String display = (String) value;
                    if (display == null) {
                        return result;
                    }

                    // The bundle key is built from the lower-cased code, matching the "country.xx"
                    // keys that GetRawCountryCodes read: "US" looks up "country.us".
                    setText(LocalizedStrings.getString(SearchEngineRegistry.getInstance().getResourceBundle(), "country." + display.toLowerCase()));

                    return result;
                }
            });

            mRegionBox = new JCombo();
            mRegionBox.setRenderer(new DefaultListCellRenderer() {
                public Component getListCellRendererComponent(JList list,
                        Object value,
                        int index, boolean isSelected, boolean cellHasFocus) {
                    Component result = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

                    final String display = (String) value;
                    if (display == null) {
                        return result;
                    }

                    // A non-empty region value is shown by its display name from the Google
                    // engine; a numeric value while the country is "US" is prefixed with " - ".
                    if (display.length() > 0) {
                        boolean isUsa = false;
                        try {
                            // parseInt throws for non-numeric values, which leaves isUsa false, so
                            // only numeric region values under country "US" get the prefix.
                            Integer.parseInt(display);
                            isUsa = ((String) EditAdwordsItem.this.mCountryBox.getSelectedItem()).equals("US");
                        } catch (Exception e) {
                        }

                        ISearchEngine tempEngine = SearchEngineRegistry.getInstance().getEngineBySubName("Google");

                        setText((isUsa ? " - " : "") +
                                ((IGoogleAdwordsPreviewLanguages) tempEngine).GetRegionDisplayName(display));
                    } else {
                        // The empty entry stands for "all regions" when real regions are listed
                        // too, and for "no action" when it is the only item, as SetRegions leaves
                        // it for countries without regions.
                        setText(EditAdwordsItem.this.mRegionBox.getItemCount() > 1 ?
                                LocalizedStrings.getString(Application.getResourceBundle(), "kw.analysis.all") :
                                LocalizedStrings.getString(Application.getResourceBundle(), "afterupdate.noaction"));
                    }

                    return result;
                }
            });

            mCity = new JTextField();
            mHost = new JTextField();
            mOkButton = new JButton(UserInterface.okLabel);
            mCancelButton = new JButton(UserInterface.cancelLabel);

            mOkButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    DoOk();
                }
            });

            mCancelButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    DoCancel();
                }
            });

            // As with countries, the model holds raw codes; an empty code is shown as the "no
            // action" text and any other code through the "language." key of the search engine
            // bundle.
            mLanguage = new JCombo(GetLanguages());
            mLanguage.setRenderer(new DefaultListCellRenderer() {
                public Component getListCellRendererComponent(JList list,
                        Object value,
                        int index, boolean isSelected, boolean cellHasFocus) {
                    Component result = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

                    final String display = (String) value;
                    if (display == null) {
                        return result;
                    }

                    String toDisplay = null;

                    if (display.length() == 0) {
                        toDisplay = LocalizedStrings.getString(Application.getResourceBundle(), "afterupdate.noaction");
                    } else {
                        toDisplay = LocalizedStrings.getString(SearchEngineRegistry.getInstance().getResourceBundle(),
                                "language." + display);
                    }

                    setText(toDisplay);

                    return result;
                }
            });

            final JPanel panel = (JPanel) getContentPane();

            panel.setLayout(new BorderLayout(3, 3));

            JPanel south = new JPanel(new FlowLayout());

            south.add(mOkButton);
            south.add(mCancelButton);
            panel.add(south, BorderLayout.SOUTH);

            JPanel temp = new JPanel(new BorderLayout(3, 3));
            JPanel centerPanel = new JPanel(new GridBagLayout());
            GridBagConstraints gbc = new GridBagConstraints();
            gbc.insets = new Insets(0, 0, 3, 3);
            gbc.gridx = 0;
            gbc.gridy = 0;
            gbc.anchor = GridBagConstraints.EAST;
            centerPanel.add(new JLabel(LocalizedStrings.getString(mStrBundle, "host")), gbc);
            gbc.gridx++;
            gbc.anchor = GridBagConstraints.WEST;
            gbc.fill = GridBagConstraints.HORIZONTAL;
            gbc.weightx = 1;
            centerPanel.add(mHost, gbc);
            
            gbc.gridy++;
            gbc.gridx = 0;
            gbc.anchor = GridBagConstraints.EAST;
            gbc.fill = GridBagConstraints.NONE;
            gbc.weightx = 0;
            centerPanel.add(new JLabel(LocalizedStrings.getString(mStrBundle, "selectse.country")), gbc);
            gbc.gridx++;
            gbc.anchor = GridBagConstraints.WEST;
            gbc.fill = GridBagConstraints.HORIZONTAL;
            gbc.weightx = 1;
            centerPanel.add(mCountryBox, gbc);

            gbc.gridy++;
            gbc.gridx = 0;
            gbc.anchor = GridBagConstraints.EAST;
            gbc.fill = GridBagConstraints.NONE;
            gbc.weightx = 0;
            centerPanel.add(mRegionLabel = new JLabel(LocalizedStrings.getString(mStrBundle, "region")), gbc);
            gbc.gridx++;
            gbc.anchor = GridBagConstraints.WEST;
            gbc.fill = GridBagConstraints.HORIZONTAL;
            gbc.weightx = 1;
            centerPanel.add(mRegionBox, gbc);

            gbc.gridy++;
            gbc.gridx = 0;
            gbc.anchor = GridBagConstraints.EAST;
            gbc.fill = GridBagConstraints.NONE;
            gbc.weightx = 0;
            centerPanel.add(new JLabel(LocalizedStrings.getString(mStrBundle, "city")), gbc);
            gbc.gridx++;
            gbc.anchor = GridBagConstraints.WEST;
            gbc.fill = GridBagConstraints.HORIZONTAL;
            gbc.weightx = 1;
            centerPanel.add(mCity, gbc);

            gbc.gridy++;
            gbc.gridx = 0;
            gbc.anchor = GridBagConstraints.EAST;
            gbc.fill = GridBagConstraints.NONE;
            gbc.weightx = 0;
            centerPanel.add(new JLabel(LocalizedStrings.getString(mStrBundle, "selectse.language")), gbc);
            gbc.gridx++;
            gbc.anchor = GridBagConstraints.WEST;
            gbc.fill = GridBagConstraints.HORIZONTAL;
            gbc.weightx = 1;
            centerPanel.add(mLanguage, gbc);

            temp.add(centerPanel, BorderLayout.CENTER);

            panel.add(temp, BorderLayout.CENTER);

            // Fields are filled in this order because each step depends on the previous one:
            // regions must be loaded for the country before one can be selected, and SetCity
            // clears the city text when no region is chosen, so the text is set after it.
            if (mEditObject != null) {
                mCountryBox.setSelectedItem(mEditObject.getCountryCode().toUpperCase());
                SetRegions();
                mRegionBox.setSelectedItem(mEditObject.getRegionCode().toUpperCase());
                SetCity();
                mCity.setText(mEditObject.getFallbackLanguageName());
                mHost.setText(mEditObject.getLanguageName());
                mLanguage.setSelectedItem(mEditObject.getLanguageCode()==null?"":mEditObject.getLanguageCode());
            } else {
                SetRegions();
                SetCity();
            }

            // Listeners are attached only after the initial values are set, so those programmatic
            // selections do not trigger SetRegions or SetCity a second time.
            mCountryBox.addItemListener(new ItemListener() {
                public void itemStateChanged(ItemEvent e) {
                    SetRegions();
                }
            });

            mRegionBox.addItemListener(new ItemListener() {
                public void itemStateChanged(ItemEvent e) {
                    SetCity();
                }
            });

            panel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        }

        /**
         * Loads the region codes for the selected country into the region box, or a single empty
         * choice with the box and its label disabled when the engine returns no codes.
         */
        private void SetRegions() {
            ISearchEngine engine = SearchEngineRegistry.getInstance().getEngineBySubName("Google");
            IGoogleAdwordsPreviewLanguages googleEngine = (IGoogleAdwordsPreviewLanguages) engine;

            String selected = (String) mCountryBox.getSelectedItem();

            // The Google engine is cast without an instanceof check here, unlike in GetLanguages.
            String[] tempCodes = googleEngine.GetRegionCodes(selected);
            if (tempCodes != null) {
                DefaultComboBoxModel mod = new DefaultComboBoxModel(tempCodes);
                mRegionBox.setModel(mod);
                mRegionBox.setEnabled(true);
                mRegionLabel.setEnabled(true);
            } else {
                String[] temp = {""};
                DefaultComboBoxModel mod = new DefaultComboBoxModel(temp);
                mRegionBox.setModel(mod);
                mRegionBox.setEnabled(false);
                mRegionLabel.setEnabled(false);
            }
            
            // The city field is always disabled after the regions change; it becomes usable again
            // only through SetCity once a region is chosen.
            mCity.setEnabled(false);
        }

        /**
         * City is allowed only for a non-empty region; choosing the empty entry also clears any
         * city already typed.
         */
        private void SetCity() {
            String region = (String) mRegionBox.getSelectedItem();

            if (region == null || region.length() == 0) {
                mCity.setText("");
                mCity.setEnabled(false);
            } else {
                mCity.setEnabled(true);
            }
        }

        /**
         * Host and city are trimmed. In both branches, a new location whose display text matches
         * any other entry already in mData is rejected with a warning, and the dialog stays open.
         */
        private void DoOk() {
            final String host = mHost.getText().trim();
            final String country = (String) mCountryBox.getSelectedItem();
            final String region = (String) mRegionBox.getSelectedItem();
            final String city = mCity.getText().trim();
            final String language = (String) mLanguage.getSelectedItem();

            // A new entry is checked against the whole list and added only when no entry has the
            // same display text.
            if (mEditObject == null) { //we are creating a new item
                AdwordsPreviewLocation test = new AdwordsPreviewLocation(host, country, region, city, language);

                if (ContainsName(test)) {
                    JOptionPane.showMessageDialog(this,
                            LocalizedStrings.getString(mStrBundle, "adwords.item.exist"),
                            LocalizedStrings.getString(mStrBundle, "warning"),
                            JOptionPane.WARNING_MESSAGE);

                    return;
                }

                AddAdwordsPreviewToolUIItem(host, country, region, city, language);
            } else { //we are editing an existing item
                AdwordsPreviewLocation test = new AdwordsPreviewLocation(host, country, region, city, language);

                // An edit that keeps the same display text passes even though ContainsName would
                // find the entry itself; the check only applies when the text changes.
                if (!test.toString().equals(mEditObject.toString()) && ContainsName(test)) {
                    JOptionPane.showMessageDialog(this,
                            LocalizedStrings.getString(mStrBundle, "adwords.item.exist"),
                            LocalizedStrings.getString(mStrBundle, "warning"),
                            JOptionPane.WARNING_MESSAGE);

                    return;
                }

                // The old object is removed before the new one is added, so the edited entry
                // replaces it and goes into its sorted place.
                mData.remove(mEditObject);
                AddAdwordsPreviewToolUIItem(host, country, region, city, language);
            }

            setVisible(false);
        }

        /**
         * Closes without touching mData, so the outer list stays as it was.
         */
        private void DoCancel() {
            setVisible(false);
        }
    }
}
