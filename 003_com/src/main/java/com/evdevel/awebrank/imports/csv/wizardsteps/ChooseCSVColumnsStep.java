/*
 * Maps the columns of a CSV file onto ranking fields (search engine key columns, keywords, URL,
 * position, date and an optional page column), then picks a column-style preset and a date format,
 * and finally runs the import. getPanel first builds the combo boxes and only then fills them from
 * the shared ImportCsvTemplate. Each column is preselected by header name when the first row holds
 * headers, and otherwise by the index already stored in the template. Action listeners write the
 * user's choices straight back into the template, while the styleReady and searchEngineReady flags
 * keep programmatic selections from applying presets, opening the customize dialog or replacing
 * key columns. isCompleted rejects overlapping column choices and then starts a CsvImportThread on
 * the same template, reporting failures through getMessage.
 */
package com.evdevel.awebrank.imports.csv.wizardsteps;

import com.evdevel.AbstractApplication;
import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.imports.csv.CsvImportThread;
import com.evdevel.awebrank.imports.csv.CsvImportWizardStep;
import com.evdevel.awebrank.imports.csv.ImportCsvTemplate;
import com.evdevel.ui.JCombo;
import com.evdevel.ui.PleaseWait;
import com.evdevel.ui.contexthelp.LinkList;
import com.evdevel.ui.wizard.WizardStep;
import com.evdevel.util.LocalizedStrings;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

public class ChooseCSVColumnsStep implements WizardStep {

    /**
     * Declared before the static ColumnItem constants, because static fields initialize in textual
     * order and those constants look up their labels in this bundle.
     */
    private static final ResourceBundle bundle = Application.getResourceBundle();
    /**
     * Owning wizard page; supplies the template and the dialog used as parent for the wait,
     * customize and date-format prompt windows.
     */
    private CsvImportWizardStep context;
    private JComboBox searchEngineCombo;
    /**
     * Set at the start of populateAll and cleared by selectIndex on every path except a
     * header-name match; if it survives all population calls, populateAll forces the yyyy-MM-dd
     * date format.
     */
    private boolean updatingDefaults;
    /**
     * False while code changes the search engine combo, so SearchEngineListener neither opens the
     * customize dialog nor replaces the template's key columns.
     */
    private boolean searchEngineReady;
    private JComboBox keywordsCombo;
    private JComboBox urlCombo;
    private JComboBox positionCombo;
    private JComboBox dateColumnCombo;
    private JComboBox pageCombo;
    /**
     * Shown by getMessage after isCompleted fails; holds either the localized invalid-columns text
     * or the import thread's error.
     */
    private String errorMessage;
    /**
     * Single source and sink of every setting on this page; the renderers, the customize dialog
     * and the import thread read this same instance.
     */
    private ImportCsvTemplate template;
    /**
     * Guards StyleComboListener while populateStyleCombo selects the stored style, so loading the
     * page does not apply a date preset.
     */
    private boolean styleReady;
    // date format
    private JComboBox dateFormatCombo;

    // special combo items
    private static final ColumnItem customizeItem = new ColumnItem(LocalizedStrings.getString(bundle, "button.customize"));
    /**
     * Last entry of the page combo; selecting it means no page column, which hasPageColumn detects
     * by label equality.
     */
    private static final ColumnItem notUpdatedItem = new ColumnItem(LocalizedStrings.getString(bundle, "not.updated"));
    /**
     * First entry (index 0) of the style combo; it is drawn in italics, and StyleComboListener
     * applies the dash date preset for it.
     */
    private static final ColumnItem customStyleItem = new ColumnItem(LocalizedStrings.getString(bundle, "pref.pagesetup.custom"));

    /**
     * Each model is rebuilt by its populate method on every getPanel call and replaces the
     * previous one on its combo.
     */
    private DefaultComboBoxModel searchEngineModel;
    private DefaultComboBoxModel keywordsModel;
    private DefaultComboBoxModel urlModel;
    private DefaultComboBoxModel positionModel;
    private DefaultComboBoxModel pageModel;
    private DefaultComboBoxModel dateModel;

    /**
     * Created lazily and shared by the keywords, URL, position and date combos; sharing works
     * because a DefaultListCellRenderer reconfigures its label on every call.
     */
    private ComboElementRenderer comboRenderer;

    private DefaultComboBoxModel dateFormatModel;

    private JComboBox styleCombo;

    private DefaultComboBoxModel styleModel;

    /**
     * One instance serves all plain column combos and tells them apart by the event source.
     */
    private ColumnChangeListener columnListener;

    /**
     * Only stores references; the combo boxes do not exist until getPanel runs buildMainPanel, so
     * nothing that touches them may run earlier.
     */
    public ChooseCSVColumnsStep(CsvImportWizardStep context) {

        this.context = context;
        this.template = this.context.getTemplate();

    }

    public boolean isVisible() {
        return false;
    }

    public LinkList getHelpContext() {
        return null;
    }

    public String getDescription() {
        return LocalizedStrings.getString(bundle, "choose.csv.columns.desc");
    }

    public String getHelpText() {
        return "importcsv";
    }

    public Icon getIcon() {
        return null;
    }

    public int getMessageType() {
        return 0;
    }

    public String getMessageTitle() {
        return LocalizedStrings.getString(bundle, "error");
    }

    /**
     * Falls back to the generic unknown-error text when isCompleted failed without a message, for
     * example when the import thread gave a null error.
     */
    public Object getMessage() {
        if (errorMessage == null) {
            return LocalizedStrings.getString(bundle,"unknown.exception");
        }
        return errorMessage;
    }

    /**
     * Builds the components before populateAll, because the populate methods set models on combos
     * created by the build methods, and selectIndex identifies combos by those fields. Each call
     * creates fresh combos and rereads the template.
     */
    public JPanel getPanel() {
        JPanel panel = new JPanel(new BorderLayout());
        panel.add(buildMainPanel(), BorderLayout.NORTH);
        panel.setBorder(BorderFactory.createEmptyBorder(20, 20, 0, 20));
        populateAll();
        return panel;
    }

    public String getTitle() {
        return "";
    }

    public void onActivate() {
    }

    public boolean isLastPage() {
        return true;
    }

    /**
     * Validation runs first so an overlapping mapping never reaches CsvImportThread; both failure
     * paths leave errorMessage for getMessage. hasDistinctColumns may also store a default key
     * column in the template.
     */
    public boolean isCompleted() {

        // any column with the same index? error
        if (hasDistinctColumns() == false) {
            errorMessage = LocalizedStrings.getString(bundle, "invalid.selected.columns");
            return false;
        }

        if (runImport() == false) {
            return false;
        }

        return true;
    }

    /**
     * The thread gets the template and the PleaseWait dialog. If isSuccess reports false right
     * after start, showHidingParent is called on the wait dialog and the thread's error text is
     * kept; the returned value comes from a second isSuccess call.
     */
    private boolean runImport() {
        String message = LocalizedStrings.getString(bundle, "importing.project.inputs");
        PleaseWait wait = new PleaseWait(context.getDialog(), null, message, false);
        CsvImportThread importThread = new CsvImportThread(template, wait);
        importThread.start();
        if (importThread.isSuccess() == false) {
            wait.showHidingParent();
            errorMessage = importThread.getErrorMessage();
        }
        return importThread.isSuccess();
    }

    public void setActive(boolean active) {
    }

    /**
     * Compares by label through ColumnItem.equals, so any selected item whose label equals the
     * not-updated text counts as having no page column.
     */
    private boolean hasPageColumn() {
        return !pageCombo.getSelectedItem().equals(notUpdatedItem);
    }

    /**
     * Collects the key columns, then each other selected index, into one array and fails as soon
     * as a new index is already present. Unused slots start at -100, the sentinel used throughout
     * this class. Example: keys {0}, keywords 1, URL 2, position 2 gives [0,1,2,-100,-100] when
     * position is checked, so the method returns false. Key columns are not compared with each
     * other.
     */
    private boolean hasDistinctColumns() {
        int [] keyColumns = template.getKeyColumns();
        // With no key columns stored yet, the search engine combo's current index becomes the
        // single key column and is saved to the template.
        if (keyColumns == null) {
            keyColumns = new int [] { searchEngineCombo.getSelectedIndex() };
            template.setKeyColumns(keyColumns);
        }
        // Four fixed fields (keywords, URL, position, date), plus every key column, plus one slot
        // when a page column is used.
        int [] selectedIndexes = new int [4 + keyColumns.length + (hasPageColumn() ? 1 : 0)];
        int i = 0;
        for (i = 0; i < selectedIndexes.length; i++) {
            selectedIndexes[i] = -100;
        }
        for (i = 0; i < keyColumns.length; i++) {
            selectedIndexes[i] = keyColumns[i];
        }
        // i now points at the first free slot after the key columns.
        i = keyColumns.length;
        // A combo with no selection reports -1, so two empty combos match each other and the check
        // fails.
        int index = keywordsCombo.getSelectedIndex();
        for (int j = 0; j < selectedIndexes.length; j++) {
            if (selectedIndexes[j] == index) {
                return false;
            }
        }
        selectedIndexes[i++] = index;
        
        index = urlCombo.getSelectedIndex();
        for (int j = 0; j < selectedIndexes.length; j++) {
            if (selectedIndexes[j] == index) {
                return false;
            }
        }
        selectedIndexes[i++] = index;
        
        index = positionCombo.getSelectedIndex();
        for (int j = 0; j < selectedIndexes.length; j++) {
            if (selectedIndexes[j] == index) {
                return false;
            }
        }
        selectedIndexes[i++] = index;

        index = dateColumnCombo.getSelectedIndex();
        for (int j = 0; j < selectedIndexes.length; j++) {
            if (selectedIndexes[j] == index) {
                return false;
            }
        }
        selectedIndexes[i++] = index;

        // The not-updated entry sits at index equal to the header count and is excluded here
        // instead of being compared.
        if (hasPageColumn()) {
            index = pageCombo.getSelectedIndex();
            for (int j = 0; j < selectedIndexes.length; j++) {
                if (selectedIndexes[j] == index) {
                    return false;
                }
            }
            selectedIndexes[i++] = index;
        }
        
        return true;
    }

    private void populateAll() {
        updatingDefaults = true;
        populateStyleCombo();
        populateSearchEngineCombo();
        populateKeywordsCombo();
        populateUrlCombo();
        populatePositionCombo();
        populateDateCombo();
        populatePageCombo();
        populateDateFormats();
        // Still true only when every selectIndex call matched its column by header name; the date
        // format is then forced to yyyy-MM-dd, found by label through ColumnItem.equals.
        if (updatingDefaults) {
            dateFormatCombo.setSelectedItem(new ColumnItem("yyyy-MM-dd"));
            updatingDefaults = false;
        }
    }

    /**
     * The stored row offset doubles as the style index, and StyleComboListener stores it the same
     * way. A -100 or out-of-range value leaves the model's initial selection, the custom-style
     * entry at index 0.
     */
    private void populateStyleCombo() {
        styleReady = false;
        ColumnItem [] styleItems = new ColumnItem [3];
        styleItems[0] = customStyleItem;
        styleItems[1] = new ColumnItem(LocalizedStrings.getString(bundle, "top.dog.style"));
        styleItems[2] = new ColumnItem(LocalizedStrings.getString(bundle, "web.position.style"));
        styleModel = new DefaultComboBoxModel(styleItems);
        styleCombo.setModel(styleModel);
        int index = template.getRowOffset();
        if (isValidIndex(index, styleCombo)) {
            styleCombo.setSelectedIndex(index);
        }
        styleReady = true;
    }

    /**
     * Lists the application's date formats followed by the customize entry. A stored template
     * format is reselected by label. With none stored, the model's initial selection, its first
     * entry, is written to the template so it has a format even if the user changes nothing.
     */
    private void populateDateFormats() {
        ArrayList dateFormats = AbstractApplication.GetDateFormatter().getFormats();
        ArrayList columnItems = new ArrayList();
        Iterator iterator = dateFormats.iterator();
        while (iterator.hasNext()) {
            columnItems.add(new ColumnItem(iterator.next()));
        }
        columnItems.add(customizeItem);
        dateFormatModel = new DefaultComboBoxModel(columnItems.toArray());
        dateFormatCombo.setModel(dateFormatModel);
        String dateFormat = template.getDateFormat();
        if (dateFormat != null) {
            ColumnItem defaultItem = new ColumnItem(dateFormat);
            dateFormatCombo.setSelectedItem(defaultItem);
        } else {
            ColumnItem selectedFormat = (ColumnItem) dateFormatCombo.getSelectedItem();
            template.setDateFormat(selectedFormat.getLabel());
        }
    }

    /**
     * Header names fill the first entries, unnamed columns show their 1-based number, and
     * notUpdatedItem is appended last. For example, headers {"Keyword", null, "URL"} give Keyword,
     * 2, URL, with not updated at index 3. Without headers only the not-updated entry exists.
     */
    private void populatePageCombo() {
        String [] headers = template.getHeaders();
        if (headers != null) {
            ColumnItem [] comboItems = new ColumnItem[template.getHeaderCount() + 1];
            int i = 0;
            for (i = 0; i < headers.length; i++) {
                if (headers[i] == null) { // unnamed column, show its index
                    comboItems[i] = new ColumnItem(i + 1); //column names start with 1
                } else {
                    comboItems[i] = new ColumnItem(headers[i]);
                }
            }
            comboItems[i] = notUpdatedItem; 
            pageModel = new DefaultComboBoxModel(comboItems);
        } else {
            ColumnItem [] comboItems = new ColumnItem[1];
            comboItems[0] = notUpdatedItem;
            pageModel = new DefaultComboBoxModel(comboItems);
        }
        pageCombo.setModel(pageModel);
        selectIndex(template.getFourthColumn(), pageCombo);
    }

    /**
     * Same header listing as the other column combos, with no extra entry; with no headers the
     * combo is empty and reports selected index -1.
     */
    private void populateDateCombo() {
        String [] headers = template.getHeaders();
        if (headers != null) {
            ColumnItem [] comboItems = new ColumnItem[template.getHeaderCount()];
            int i = 0;
            for (i = 0; i < headers.length; i++) {
                if (headers[i] == null) { // unnamed column, show its index
                    comboItems[i] = new ColumnItem(i + 1); //column names start with 1
                } else {
                    comboItems[i] = new ColumnItem(headers[i]);
                }
            }
            dateModel = new DefaultComboBoxModel(comboItems);
        } else {
            dateModel = new DefaultComboBoxModel();
        }
        dateColumnCombo.setModel(dateModel);
        selectIndex(template.getFifthColumn(), dateColumnCombo);
    }

    /**
     * Lists columns as in populateDateCombo and preselects from the template's third column.
     */
    private void populatePositionCombo() {
        String [] headers = template.getHeaders();
        if (headers != null) {
            ColumnItem [] comboItems = new ColumnItem[template.getHeaderCount()];
            int i = 0;
            for (i = 0; i < headers.length; i++) {
                if (headers[i] == null) { // unnamed column, show its index
                    comboItems[i] = new ColumnItem(i + 1); //column names start with 1
                } else {
                    comboItems[i] = new ColumnItem(headers[i]);
                }
            }
            positionModel = new DefaultComboBoxModel(comboItems);
        } else {
            positionModel = new DefaultComboBoxModel();
        }
        positionCombo.setModel(positionModel);
        selectIndex(template.getThirdColumn(), positionCombo);
    }

    /**
     * Lists columns as in populateDateCombo and preselects from the template's second column.
     */
    private void populateUrlCombo() {
        String [] headers = template.getHeaders();
        if (headers != null) {
            ColumnItem [] comboItems = new ColumnItem[template.getHeaderCount()];
            int i = 0;
            for (i = 0; i < headers.length; i++) {
                if (headers[i] == null) { // unnamed column, show its index
                    comboItems[i] = new ColumnItem(i + 1); //column names start with 1
                } else {
                    comboItems[i] = new ColumnItem(headers[i]);
                }
            }
            urlModel = new DefaultComboBoxModel(comboItems);
        } else {
            urlModel = new DefaultComboBoxModel();
        }
        urlCombo.setModel(urlModel);
        selectIndex(template.getSecondColumn(), urlCombo);
    }

    /**
     * Makes sure the index is valid; also handles headers on first
     * line and no mapping defaults
     */
    private void selectIndex(int templateIndex, JComboBox combo) {
        // With a header row, the combo's localized field name is searched among the headers, and a
        // match wins over the stored template index.
        if (template.isHeaderOnFirstRow()) {
            int index = -100;
            // columns can be mapped by name
            if (combo.equals(keywordsCombo)) {
                index = findColumnIndex(LocalizedStrings.getString(bundle, "keywords.modify.lbl"));
            } else if (combo.equals(searchEngineCombo)) {
                index = findColumnIndex(LocalizedStrings.getString(bundle, "cr.se"));
            } else if (combo.equals(urlCombo)) {
                index = findColumnIndex(LocalizedStrings.getString(bundle, "cr.url"));
            } else if (combo.equals(positionCombo)) {
                index = findColumnIndex(LocalizedStrings.getString(bundle, "cr.pos"));
            } else if (combo.equals(dateColumnCombo)) {
                index = findColumnIndex(LocalizedStrings.getString(bundle, "date"));
            } else if (combo.equals(pageCombo)) {
                index = findColumnIndex(LocalizedStrings.getString(bundle, "cr.pg"));
            }
            if (isValidIndex(index, combo)) {
                combo.setSelectedIndex(index);
            } else {
                // fall back on position
                if (isValidIndex(templateIndex, combo)) {
                    combo.setSelectedIndex(templateIndex);
                    updatingDefaults = false;
                } else {
                    updatingDefaults = false;
                }
            }
        } else { // no header row
            // Without a header row only the stored index is used.
            if (isValidIndex(templateIndex, combo)) {
                combo.setSelectedIndex(templateIndex);
            }
            updatingDefaults = false;
        }

    }

    /**
     * Rejects only a null combo, the -100 sentinel and indices at or past the item count;
     * JComboBox.setSelectedIndex(-1) clears the selection.
     */
    private boolean isValidIndex(int index, JComboBox combo) {
        if (combo == null) {
            return false;
        }
        if (index != -100 && index < combo.getItemCount()) {
            return true;
        }
        return false;
    }

    /**
     * Lists columns as in populateDateCombo and preselects from the template's first column.
     */
    private void populateKeywordsCombo() {
        String [] headers = template.getHeaders();
        if (headers != null) {
            ColumnItem [] comboItems = new ColumnItem[template.getHeaderCount()];
            int i = 0;
            for (i = 0; i < headers.length; i++) {
                if (headers[i] == null) { // unnamed column, show its index
                    comboItems[i] = new ColumnItem(i + 1); //column names start with 1
                } else {
                    comboItems[i] = new ColumnItem(headers[i]);
                }
            }
            keywordsModel = new DefaultComboBoxModel(comboItems);
        } else {
            keywordsModel = new DefaultComboBoxModel();
        }
        keywordsCombo.setModel(keywordsModel);
        selectIndex(template.getFirstColumn(), keywordsCombo);
    }

    /**
     * A customize entry follows the headers only when headers exist. A multi-column key selects
     * that last entry, a single key goes through selectIndex, and a null key list defaults to
     * column 0; an empty array leaves the model's first entry selected.
     */
    private void populateSearchEngineCombo() {
        searchEngineReady = false;
        String [] headers = template.getHeaders();
        if (headers != null) {
            ColumnItem [] comboItems = new ColumnItem[template.getHeaderCount() + 1];
            int i = 0;
            for (i = 0; i < headers.length; i++) {
                if (headers[i] == null) { // unnamed column, show its index
                    comboItems[i] = new ColumnItem(i + 1); //column names start with 1
                } else {
                    comboItems[i] = new ColumnItem(headers[i]);
                }
            }
            comboItems[i] = customizeItem;
            searchEngineModel = new DefaultComboBoxModel(comboItems);
        } else {
            searchEngineModel = new DefaultComboBoxModel();
        }
        searchEngineCombo.setModel(searchEngineModel);
        // search engine column can be single or multiple
        int [] keyColumns = template.getKeyColumns();
        if (keyColumns != null) {
            if (keyColumns.length > 1) {
                searchEngineCombo.setSelectedIndex(searchEngineCombo.getItemCount() - 1);
            } else if (keyColumns.length == 1) {
                selectIndex(keyColumns[0], searchEngineCombo);
            }
        } else {
            selectIndex(0, searchEngineCombo);
        }
        searchEngineReady = true;
    }

    /**
     * Finds the corresponding index for a column name
     */
    private int findColumnIndex(String columnName) {
        if (columnName == null) {
            return -100;
        }
        columnName = columnName.trim();
        if (columnName.length() == 0) {
            return -100;
        }
        String [] headers = template.getHeaders();
        if (headers == null || headers.length == 0) {
            return -100;
        }
        int i = 0;
        for (i = 0; i < headers.length; i++) {
            if (headers[i] == null) {
                return -100;
            } else if (headers[i].equalsIgnoreCase(columnName)) {
                return i;
            }
        }
        return -100;
    }

    private Component buildMainPanel() {
        JPanel main = new JPanel(new BorderLayout());
        main.add(buildStylePanel(), BorderLayout.NORTH);
        main.add(buildColumnsPanel(), BorderLayout.CENTER);
        main.add(buildDateFormatPanel(), BorderLayout.SOUTH);
        return main;
    }

    /**
     * The style combo's listener stays inert until populateStyleCombo sets styleReady.
     */
    private Component buildStylePanel() {
        JPanel main = new JPanel(new GridBagLayout());
        main.setBorder(BorderFactory.createEmptyBorder(0, 2, 10, 2));
        GridBagConstraints c = new GridBagConstraints();
        c.insets = new Insets(0, 4, 0, 4);
        c.gridy = 0;
        c.gridx = 0;
        c.anchor = GridBagConstraints.WEST;
        main.add(new JLabel(LocalizedStrings.getString(bundle, "specify.column.style") + ":"), c);
        styleCombo = new JCombo();
        styleCombo.setRenderer(new ComboElementWithCustomizeRenderer(customStyleItem));
        styleCombo.addActionListener(new StyleComboListener());
        c.gridx++;
        c.weightx = 1;
        c.fill = GridBagConstraints.HORIZONTAL;
        main.add(styleCombo, c);
        return main;
    }

    private Component buildColumnsPanel() {
        JPanel main = new JPanel(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        c.gridy = 0;
        c.gridx = 0;
        c.insets = new Insets(4, 4, 4, 4);
        // Labels fill column 0, rows 0 to 5, and the combos fill column 1 from row 0 in the same
        // order, so each label pairs with the combo on its row; reordering one list without the
        // other mismatches them.
        c.anchor = GridBagConstraints.EAST;
        // labels
        main.add(new JLabel(LocalizedStrings.getString(bundle, "cr.se") + ":"), c);
        c.gridy++;
        main.add(new JLabel(LocalizedStrings.getString(bundle, "keywords.modify.lbl") + ":"), c);
        c.gridy++;
        main.add(new JLabel(LocalizedStrings.getString(bundle, "url.text")), c);
        c.gridy++;

        main.add(new JLabel(LocalizedStrings.getString(bundle, "cr.pos") + ":"), c);
        c.gridy++;
        main.add(new JLabel(LocalizedStrings.getString(bundle, "date") + ":"), c);
        c.gridy++;
        main.add(new JLabel(LocalizedStrings.getString(bundle, "cr.pg") + ":"), c);
        // combo boxes
        c.anchor = GridBagConstraints.WEST;
        // Moves to the second grid column and back to row 0 for the combos.
        c.gridx++;
        c.gridy = 0;
        c.weightx = 1;
        c.fill = GridBagConstraints.HORIZONTAL;
        // Gets the renderer that lists the template's key columns in its customize entry, and its
        // own listener instead of the shared column listener.
        searchEngineCombo = new JCombo();
        searchEngineCombo.setRenderer(createRenderer(true));
        searchEngineCombo.addActionListener(new SearchEngineListener());
        main.add(searchEngineCombo, c);

        c.gridy++;
        keywordsCombo = new JCombo();
        keywordsCombo.setRenderer(getComboRenderer());
        keywordsCombo.addActionListener(getColumnListener());
        main.add(keywordsCombo, c);
        c.gridy++;
        urlCombo = new JCombo();
        urlCombo.setRenderer(getComboRenderer());
        urlCombo.addActionListener(getColumnListener());
        main.add(urlCombo, c);
        c.gridy++;
        positionCombo = new JCombo();
        positionCombo.setRenderer(getComboRenderer());
        positionCombo.addActionListener(getColumnListener());
        main.add(positionCombo, c);
        c.gridy++;
        dateColumnCombo = new JCombo();
        dateColumnCombo.setRenderer(getComboRenderer());
        dateColumnCombo.addActionListener(getColumnListener());
        main.add(dateColumnCombo, c);
        c.gridy++;
        pageCombo = new JCombo();
        // This renderer italicizes the not-updated entry.
        pageCombo.setRenderer(new PageComboElementRenderer());
        pageCombo.addActionListener(getColumnListener());
        main.add(pageCombo, c);

        main.setBorder(BorderFactory.createTitledBorder(LocalizedStrings.getString(bundle, "currentrank.selectcolumns.title")));

        // The wrapper adds a 10-pixel gap under the titled border.
        JPanel stone = new JPanel(new BorderLayout());
        stone.add(main, BorderLayout.CENTER);
        stone.setBorder(BorderFactory.createEmptyBorder(1, 1, 10, 1));

        return stone;
    }

    /**
     * Unlike the style and search engine combos, this combo's listener has no ready flag, so
     * selections made by populateAll, populateDateFormats and syncControls can also pass through
     * DateFormatListener.
     */
    private Component buildDateFormatPanel() {
        JPanel panel = new JPanel(new GridBagLayout());
        panel.setBorder(BorderFactory.createTitledBorder(LocalizedStrings.getString(bundle, "specify.csv.date.format")));
        GridBagConstraints c = new GridBagConstraints();
        c.gridy = 0;
        c.gridx = 0;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.insets = new Insets(0, 4, 0, 4);
        panel.add(new JLabel(LocalizedStrings.getString(bundle, "prefs.app.dateformat") + ":"), c);
        c.gridx++;
        c.weightx = 1;
        c.insets = new Insets(0, 4, 0, 0);
        dateFormatCombo = new JCombo();
        dateFormatCombo.addActionListener(new DateFormatListener());
        dateFormatCombo.setRenderer(getDateRenderer());
        panel.add(dateFormatCombo, c);
        return panel;
    }

    /**
     * A null result from the dialog leaves the stored key columns unchanged while the combo keeps
     * showing the customize entry. Otherwise the chosen indices replace them, and the search
     * engine renderer lists them on its next paint.
     */
    private void customizeColumns() {
        CustomizeSEColumn dialog = new CustomizeSEColumn(context.getDialog(), template);
        dialog.showDialog();
        if (dialog.getSelectedIndices() != null) {
            int [] selectedIndexes = dialog.getSelectedIndices();
            template.setKeyColumns(selectedIndexes);
        }
    }

    /**
     * Cancelling or entering nothing selects the first listed format, which DateFormatListener can
     * then store. A valid pattern is stored while the combo stays on the customize entry.
     */
    private void promptDateFormat() {
        String dateFormat = JOptionPane.showInputDialog(context.getDialog(), "");
        if (dateFormat == null || dateFormat.length() == 0) {
            dateFormatCombo.setSelectedIndex(0);
            return;
        }
        // The input is checked as a date pattern; on failure the error is
        // shown and the prompt opens again, repeating until the input is valid or is cancelled.
        try {
            // The SimpleDateFormat constructor throws IllegalArgumentException for an invalid
            // pattern; the instance itself is discarded.
            new SimpleDateFormat(dateFormat);
        } catch (IllegalArgumentException ex) {
            String title = LocalizedStrings.getString(bundle, "error");
            String message = LocalizedStrings.getString(bundle, "invalid.date.format") + ": " + ex.getMessage();
            JOptionPane.showMessageDialog(context.getDialog(), message, title, JOptionPane.ERROR_MESSAGE);
            // Each retry is a nested call; returning right after it keeps the outer call from
            // storing the rejected pattern.
            promptDateFormat();
            return;
        }
        template.setDateFormat(dateFormat);
    }


    private ComboElementRenderer getComboRenderer() {
        if (comboRenderer == null) {
            comboRenderer = new ComboElementRenderer();
        }
        return comboRenderer;
    }

    /**
     * The date format combo uses the plain italic-customize renderer, not the key-column variant.
     */
    private ComboElementWithCustomizeRenderer getDateRenderer() {
        return createRenderer(false);
    }

    /**
     * true gives the search engine renderer, which reads the template's key columns at paint time.
     */
    private ComboElementWithCustomizeRenderer createRenderer(boolean mult) {
        if (mult) {
            return new SEComboElementWithCustomizeRenderer(template);
        } else {
            return new ComboElementWithCustomizeRenderer(customizeItem);
        }
    }

    private ColumnChangeListener getColumnListener() {
        if (columnListener == null) {
            columnListener = new ColumnChangeListener();
        }
        return columnListener;
    }

    /**
     * Wraps a header name, a column number or a date pattern. Equality and hash use only the
     * toString label, so new ColumnItem(3) equals new ColumnItem("3"), and freshly built items can
     * select existing model entries.
     */
    static class ColumnItem {
        private Object value;

        public ColumnItem(Object value) {
            this.value = value;
        }

        public String getLabel() {
            return value.toString();
        }

        public boolean equals(Object o) {
            if (!(o instanceof ColumnItem)) {
                return false;
            }
            ColumnItem item = (ColumnItem) o;
            return getLabel().equals(item.getLabel());
        }
        
        public int hashCode() {
            return getLabel().hashCode();
        }

    }

    /**
     * Shows the item label; a null value, as in an empty combo, renders blank.
     */
    static class ComboElementRenderer extends DefaultListCellRenderer {

        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
            JLabel c = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
            if (value == null) {
                c.setText(null);
            } else {
                c.setText(((ColumnItem) value).getLabel());
            }

            return c;
        }
    }

    static class ComboElementWithCustomizeRenderer extends DefaultListCellRenderer {

        protected Font mItalicFont;
        protected Font mNormalFont;
        protected Object mCustomElement;

        /**
         * Fonts are copied once from the label's font: the normal copy keeps its style, and the
         * italic copy is used for the custom element.
         */
        public ComboElementWithCustomizeRenderer(Object aCustomizeElement) {
            super();
            mCustomElement = aCustomizeElement;
            Font font = getFont();
            mNormalFont = new Font(font.getName(), font.getStyle(), font.getSize());
            mItalicFont = new Font(font.getName(), font.ITALIC, font.getSize());
        }

        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
            JLabel c = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

            if (value == null) {
                c.setText(null);
            } else {
                ColumnItem item = (ColumnItem) value;
                SetText(c, item);
            }

            return c;
        }

        protected void SetText(JLabel c, ColumnItem columnItem) {
            if (columnItem == null) {
                c.setText(null);
            } else {
                // The font is set on every call because the same label draws all rows; without the
                // reset, italics from the custom entry would carry over to later rows.
                if (columnItem.equals(mCustomElement)) {
                    c.setFont(mItalicFont);
                } else {
                    c.setFont(mNormalFont);
                }
                c.setText(columnItem.getLabel());
            }
        }
    }

    /**
     * Recomputes the customize text from the template on every paint, so the entry reflects key
     * columns chosen in the customize dialog.
     */
    static class SEComboElementWithCustomizeRenderer extends ComboElementWithCustomizeRenderer {
        private ImportCsvTemplate mTemplate;

        public SEComboElementWithCustomizeRenderer(ImportCsvTemplate aTemplate) {
            super(customizeItem);
            mTemplate = aTemplate;
        }

        protected void SetText(JLabel label, ColumnItem columnItem) {

            if (columnItem.equals(mCustomElement)) {
                label.setFont(mItalicFont);
                label.setText(GetCustomizeText(mTemplate.getKeyColumns()));
            } else {
                super.SetText(label, columnItem);
            }
        }

        /**
         * Example: headers {"Engine", null, "Region"} with keys {0,1,2} give the customize label
         * followed by (Engine, 1, Region); unnamed columns show their 0-based index here, not the
         * 1-based number used in the combos.
         */
        private String GetCustomizeText(int[] aKeyColumnIndices) {

            if (aKeyColumnIndices == null || aKeyColumnIndices.length == 0) {
                return customizeItem.getLabel();
            }

            String[] headers = mTemplate.getHeaders();

            StringBuffer sb = new StringBuffer(customizeItem.getLabel() + " (");
            int i = 0;

            // Every index but the last is followed by a comma and space; out-of-range indices are
            // skipped.
            for (i = 0; i < aKeyColumnIndices.length - 1; i++) {

                int index = aKeyColumnIndices[i];

                if (index < 0 || index >= headers.length) {
                    continue;
                }

                // unnamed columns are shown by index
                if (headers[index] != null) {
                    sb.append(headers[index]);
                    sb.append(", ");
                } else {
                    sb.append(index);
                    sb.append(", ");
                }
            }

            // i equals length - 1 here, so the last index is appended without a separator.
            int index = aKeyColumnIndices[i];

            if (index >= 0 && index < headers.length) {
                // unnamed columns are shown by index
                if (headers[index] != null) {
                    sb.append(headers[index]);
                } else {
                    sb.append(index);
                }
            }

            sb.append(")");

            return sb.toString();
        }
    }
    static class PageComboElementRenderer extends ComboElementWithCustomizeRenderer {


        public PageComboElementRenderer() {
            super(notUpdatedItem);
        }

    }
    /**
     * Mapping: keywords to first, URL to second, position to third, page to fourth and date to
     * fifth column. The raw combo index is stored, so the page combo's not-updated entry stores
     * the header count (3 with three headers) and an empty combo stores -1. With no ready flag,
     * programmatic selections during population can also write back here.
     */
    private class ColumnChangeListener implements ActionListener {

        public void actionPerformed(ActionEvent e) {
            Object source = e.getSource();
            if (!(source instanceof JComboBox)) {
                return;
            }
            int columnIndex = ((JComboBox) source).getSelectedIndex();
            if (source.equals(keywordsCombo)) {
                template.setFirstColumn(columnIndex);
            } else if (source.equals(urlCombo)) {
                template.setSecondColumn(columnIndex);
            } else if (source.equals(positionCombo)) {
                template.setThirdColumn(columnIndex);
            } else if (source.equals(pageCombo)) {
                template.setFourthColumn(columnIndex);
            } else if (source.equals(dateColumnCombo)) {
                template.setFifthColumn(columnIndex);
            }
        }
    }
    /**
     * Selecting any real column makes it the only key column, replacing a multi-column selection;
     * selecting the customize entry opens the dialog instead.
     */
    private class SearchEngineListener implements ActionListener {

        public void actionPerformed(ActionEvent e) {
            if (searchEngineReady == false) {
                return;
            }
            if (searchEngineCombo.getSelectedItem().equals(customizeItem)) {
                customizeColumns();
            } else {
                int index = searchEngineCombo.getSelectedIndex();
                int [] indices = new int [] {index};
                template.setKeyColumns(indices);
            }
        }
    }
    /**
     * The label of the chosen item is stored as the date pattern; the customize entry opens the
     * free-text prompt instead.
     */
    private class DateFormatListener implements ActionListener {

        public void actionPerformed(ActionEvent e) {
            Object item = dateFormatCombo.getSelectedItem();
            if (item.equals(customizeItem)) {
                promptDateFormat();
            } else {
                template.setDateFormat(((ColumnItem) item).getLabel());
            }
        }
    }

    /**
     * The style index doubles as the row offset, which populateStyleCombo reads back. Indices 1
     * and 2 apply the US and EU date presets; any other index, including the custom entry at 0,
     * applies the dash preset. syncControls then shows the template's values, which the preset may
     * have changed.
     */
    private class StyleComboListener implements ActionListener {

        public void actionPerformed(ActionEvent e) {
            if (styleReady == false) {
                return;
            }
            int style = styleCombo.getSelectedIndex();
            template.setRowOffset(style);
            if (style == 1) {
                template.applyUsDatePreset();
            } else if (style == 2) {
                template.applyEuDatePreset();
            } else {
                template.applyDashDatePreset();
            }
            syncControls();
        }

        /**
         * searchEngineReady is false while the search engine combo is set, so it neither opens the
         * customize dialog nor rewrites the key columns. A single key selects its index directly,
         * bypassing selectIndex's header matching. Column indices are applied only when they are
         * not -100 and are below the keywords model size, and the date format is reselected by
         * label.
         */
        private void syncControls() {
            searchEngineReady = false;
            int [] indices = template.getKeyColumns();
            if (indices != null) {
                if (indices.length > 1) {
                    searchEngineCombo.setSelectedIndex(searchEngineCombo.getItemCount() - 1);
                } else {
                    searchEngineCombo.setSelectedIndex(indices[0]);
                }
            }
            searchEngineReady = true;
            int index = template.getFirstColumn();
            if (index != -100 && index < keywordsModel.getSize()) {
                keywordsCombo.setSelectedIndex(index);
            }
            index = template.getSecondColumn();
            if (index != -100 && index < keywordsModel.getSize()) {
                urlCombo.setSelectedIndex(index);
            }
            index = template.getThirdColumn();
            if (index != -100 && index < keywordsModel.getSize()) {
                positionCombo.setSelectedIndex(index);
            }
            index = template.getFifthColumn();
            if (index != -100 && index < keywordsModel.getSize()) {
                dateColumnCombo.setSelectedIndex(index);
            }
            index = template.getFourthColumn();
            if (index != -100 && index < keywordsModel.getSize()) {
                pageCombo.setSelectedIndex(index);
            }
            String dateFormat = template.getDateFormat();
            if (dateFormat != null) {
                ColumnItem defaultItem = new ColumnItem(dateFormat);
                dateFormatCombo.setSelectedItem(defaultItem);
            }
        }

    }
}
