/*
 * Lets the user pair each CSV column name with one of the application's search engines in a
 * two-column table, then writes the checked pairs back into the import template as column ids. The
 * table model makes one SearchEngineRow per sorted CSV name, and getPanel builds the table and
 * button panel before loadSelections restores earlier choices, so createTable must run before
 * loadSelections or refreshTable. Column 0 is a checkbox edited in place. Column 1 opens the
 * shared static chooser dialog through a "..." button and refuses an engine id that another row
 * already uses. isCompleted validates through collectSelected, which leaves errorMessage behind
 * for getMessage when it fails.
 */
package com.evdevel.awebrank.imports.csv.wizardsteps;

import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.SearchEngineRegistry;
import com.evdevel.awebrank.imports.csv.CsvImportWizardStep;
import com.evdevel.awebrank.imports.csv.ImportCsvTemplate;
import com.evdevel.ui.CustomScrollPane;
import com.evdevel.ui.contexthelp.LinkList;
import com.evdevel.ui.wizard.WizardStep;
import com.evdevel.util.LocalizedStrings;
import com.evdevel.util.OsDetector;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.AbstractCellEditor;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

/**
 * Allows the user to manually synchronize AWR search engine names with CSV
 * field names
 */
public final class SynchronizeSEsStep implements WizardStep
{
    /**
     * Static, so every instance of this step shares one chooser. createTable replaces it on each
     * getPanel call, and the column 1 editor reads it when its button is pressed.
     */
    private static SearchEngineChooserDialog selector;
    
    /** Wizard */
    private CsvImportWizardStep wizard;

    /** Stores template values */
    private ImportCsvTemplate settings;

    /**
     * Static fields are initialised in textual order, so bundle is assigned before noSelectedText
     * below reads it.
     */
    private static final ResourceBundle bundle = Application.getResourceBundle();
    private JTable table;
    /**
     * Rows live directly in the model's dataVector as SearchEngineRow objects, not as per-row
     * Vectors. Every loop in this class casts them back that way.
     */
    private SearchEngineTableModel tableModel;
    private JPopupMenu popupMenu;
    /**
     * Kept in a field but only read inside createButtonPanel, where the listener is attached.
     */
    private JButton selectionButton;
    
    /** Store any errors found during validation */
    private String errorMessage;
    /**
     * Shown as the engine label for any row whose engineId is -1. AWRSEColumnTableRenderer also
     * compares against it to decide when to paint the red warning colors.
     */
    private static final String noSelectedText = LocalizedStrings.getString(bundle, "no.awr.se.selected");
    
    /**
     * Create a new <code>SynchronizeSEsStep</code> and start loading the
     * search engines in the background.
     */
    public SynchronizeSEsStep(CsvImportWizardStep wizard)
    {
        // The wizard is kept because later calls need its dialog as the parent window and its
        // hasSearchEngineId check inside the table model.
        this.wizard = wizard;
        // The template is fetched once here. The table model reads column names and ids from it,
        // and isCompleted writes the final column ids back to it.
        settings = this.wizard.getTemplate();
        
        // load the search engines in another thread
        new Thread()
        {
            // Nothing joins or waits for this thread, so the step's panels can be built while the
            // load is still running.
            public void run()
            {
                // A static call, so the load does not depend on the selector instance that
                // createTable makes later.
                SearchEngineChooserDialog.loadSearchEngines();
            }
        }.start();
    }
    
    /* (non-Javadoc)
     * @see com.evdevel.ui.wizard.WizardStep#isVisible()
     */
    public boolean isVisible()
    {
        // Returns a constant. The wizard framework decides what it does with this value.
        return false;
    }

    /* (non-Javadoc)
     * @see com.evdevel.ui.wizard.WizardStep#getHelpContext()
     */
    public LinkList getHelpContext()
    {
        return null;
    }

    /* (non-Javadoc)
     * @see com.evdevel.ui.wizard.WizardStep#getDescription()
     */
    public String getDescription()
    {
        return LocalizedStrings.getString(bundle, "synchronize.ses.desc");
    }

    /* (non-Javadoc)
     * @see com.evdevel.ui.wizard.WizardStep#getHelpText()
     */
    public String getHelpText()
    {
        return "importcsv";
    }

    /* (non-Javadoc)
     * @see com.evdevel.ui.wizard.WizardStep#getIcon()
     */
    public Icon getIcon()
    {
        return null;
    }

    /* (non-Javadoc)
     * @see com.evdevel.ui.wizard.WizardStep#getMessageType()
     */
    public int getMessageType()
    {
        // Returns 0 as the message type the wizard uses when it shows getMessage after isCompleted
        // returns false.
        return 0;
    }

    /* (non-Javadoc)
     * @see com.evdevel.ui.wizard.WizardStep#getMessageTitle()
     */
    public String getMessageTitle()
    {
        return LocalizedStrings.getString(bundle, "error");
    }
    
    /* (non-Javadoc)
     * @see com.evdevel.ui.wizard.WizardStep#getMessage()
     */
    public Object getMessage()
    {
        // errorMessage stays null until collectSelected fails. If the wizard asks for a message
        // before any validation has run, the generic localized text is returned instead.
        if (errorMessage == null)
        {
            return LocalizedStrings.getString(bundle, "unknown.exception");
        }
        // This holds the text from the most recent failed validation: either the name of a checked
        // row with no engine, or the notice that nothing is checked.
        return errorMessage;
    }

    /* (non-Javadoc)
     * @see com.evdevel.ui.wizard.WizardStep#getPanel()
     */
    public JPanel getPanel()
    {
        // Initialize the main panel
        JPanel panel = new JPanel(new BorderLayout());
        // createTable must come first: it creates tableModel and table, which loadSelections and
        // refreshTable both dereference.
        panel.add(createTable(), BorderLayout.CENTER);
        // The button panel only opens the select, deselect and invert menu, which acts on the
        // model created just above.
        panel.add(createButtonPanel(), BorderLayout.SOUTH);    
        // Runs after the model is filled, so the template's stored ids can be matched to rows by
        // CSV name.
        loadSelections();
        return panel;
    }

    /* (non-Javadoc)
     * @see com.evdevel.ui.wizard.WizardStep#getTitle()
     */
    public String getTitle()
    {
        return "";
    }

    /* (non-Javadoc)
     * @see com.evdevel.ui.wizard.WizardStep#onActivate()
     */
    public void onActivate()
    {
    }

    /* (non-Javadoc)
     * @see com.evdevel.ui.wizard.WizardStep#isLastPage()
     */
    public boolean isLastPage()
    {
        // A constant true; the wizard framework treats this step as its final page.
        return true;
    }

    /* (non-Javadoc)
     * @see com.evdevel.ui.wizard.WizardStep#isCompleted()
     */
    public boolean isCompleted()
    {
        // Returns null either when a checked row has no engine chosen or when nothing is checked;
        // errorMessage is set in both cases and shown through getMessage.
        AbstractList searchEngines = collectSelected();
        
        // searchEngines can be null if itemChecked is check but name is not selected
        if (searchEngines == null || searchEngines.size() == 0)
        {
            // The template is not touched when validation fails, so the column ids from an earlier
            // successful pass stay as they were.
            return false;
        }
        
        // update settings
        settings.clearColumnIds();
        
        // Stored ids are cleared first, so only currently checked rows survive. Example: with "A"
        // checked and mapped to id 3 and "B" unchecked, the template ends up holding only A→3.
        for (Iterator iterator = searchEngines.iterator(); iterator.hasNext(); )
        {
            // collectSelected only returns rows that are checked and have an engine id other than
            // -1.
            SearchEngineRow searchEngineRow = (SearchEngineRow)iterator.next();
            // Keyed by the CSV column name. The id is boxed because the template's putColumnId
            // takes an Integer.
            settings.putColumnId(searchEngineRow.getItemName(), Integer.valueOf(searchEngineRow.getEngineId()));
        }
        return true;
    }
    
    /* (non-Javadoc)
     * @see com.evdevel.ui.wizard.WizardStep#setActive(boolean)
     */
    public void setActive(boolean active)
    {
    }
    
    /**
     * Collects search engines that should be saved
     * 
     */
    private AbstractList collectSelected()
    {
        // Rows are read in table order, which is the sorted CSV name order the model built.
        Vector dataVector = tableModel.getDataVector();
        // Stays null until the first valid checked row, so a null after the loop means no row was
        // checked at all.
        ArrayList searchEngines = null;
        
        // go through each record
        for (Iterator iterator = dataVector.iterator(); iterator.hasNext(); )
        {
            SearchEngineRow item = (SearchEngineRow)iterator.next();
            
            // Unchecked rows are skipped whatever engine they hold, so their mapping is dropped on
            // save.
            if (!item.getItemChecked().booleanValue())
            {
                continue;
            }
            
            // is the user made a selection
            if (item.getEngineId() == -1)
            {
                // Invalid (unselected) search engine
                errorMessage = LocalizedStrings.format(bundle, "searchengine.without.id", item.getItemName());
                // The check fails at the first checked row that has no engine. Rows after it are
                // not examined, and the message names only that row.
                return null;
            }
            
            // valid selection
            if (searchEngines == null)
            {
                searchEngines = new ArrayList();
            }
            // The row object itself is stored, so isCompleted can read both its CSV name and its
            // engine id.
            searchEngines.add(item);
        }
        
        // user did not make selections
        if (searchEngines == null)
        {
            // there is no selection
            errorMessage = LocalizedStrings.getString(bundle, "csvsearchengine.notselected");
            // With zero rows, or with every row unchecked, this is the result, and isCompleted
            // returns false.
            return null;
        }
        return searchEngines;
    }

    /**
     * Create the panel that allows the user to choose one search engine for all records
     */
    private Component createButtonPanel()
    {
        // the button for all selection
        selectionButton = new JButton(LocalizedStrings.getString(bundle, "multiple.selection"));
        // The ActionEvent is passed through so the popup can be anchored to the button that fired
        // it.
        selectionButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                showSelectionMenu(e);
            }
        });
        
        // Left-aligned flow layout keeps the single button at the start of the strip under the
        // table.
        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        buttonPanel.add(selectionButton);
        return buttonPanel;
    }

    /** Show the selection menu */
    protected void showSelectionMenu(ActionEvent e)
    {
        // The event source is the selection button that was clicked.
        JComponent button = (JComponent)e.getSource();
        
        // create the menu
        if (popupMenu == null)
        {
            // The menu is built lazily on first use and reused afterwards. Its actions read
            // tableModel when they run, so they always act on the current rows.
            popupMenu = new JPopupMenu();
            popupMenu.add(new SelectAllAction());
            popupMenu.add(new DeselectAllAction());
            popupMenu.add(new InvertAction());
        }
        // Shown relative to the button using the button's own x and y within its parent, so the
        // menu's position depends on where the button sits in the strip.
        popupMenu.show(button, button.getX(), button.getY());
    }

    /**
     * Return true if this ID is already used by one of the entries in the table
     */
    private boolean isIdUsed(int id)
    {
        // Every row is scanned, including the one being edited. The editor excludes that case
        // beforehand by comparing against the row's current id.
        Vector dataVector = tableModel.getDataVector();
        for (Iterator i = dataVector.iterator(); i.hasNext(); )
        {
            SearchEngineRow item = (SearchEngineRow)i.next();
            // Unassigned rows hold -1, so asking about id -1 would match any row without an
            // engine.
            if (item.getEngineId() == id)
            {
                // A single match is enough to report the id as used.
                return true;
            }
        }
        return false;
    }

    /**
     * Create the table that maps CSV columns with AWR <br>
     * 
     * @return the component that contains the table
     */
    private Component createTable()
    {
        // Rebuilt with the wizard dialog as parent each time the panel is created. The static
        // field means the latest panel's chooser is the one the editor uses.
        selector = new SearchEngineChooserDialog(wizard.getDialog(), null);
        // create the table model
        tableModel = new SearchEngineTableModel(wizard, settings);
        // The JTable uses the model's getColumnClass to pick the renderers and editors registered
        // below.
        table = new JTable(tableModel);
        table.setShowVerticalLines(false);
        table.setShowHorizontalLines(true);

        if (OsDetector.isMac())
        {
            // A fixed height of 20 on macOS gives room for the checkbox and the "..." button
            // inside a cell.
            table.setRowHeight(20);
        }
        
        // special rendering for header
        JTableHeader tableHeader = table.getTableHeader();
        // Replacing the default header renderer keeps the header text centered, and HeaderRenderer
        // copies the header's own colors and font.
        tableHeader.setDefaultRenderer(new HeaderRenderer());
        
        // Column 0 reports SelectionItem's class, so this renderer and editor pair handles the
        // checkbox column.
        table.setDefaultRenderer(SelectionItem.getItemClass(),
                                 new CSVSEColumnTableRenderer());
        table.setDefaultEditor(SelectionItem.getItemClass(),
                               new CSVSEColumnTableEditor());

        // Column 1 reports SearchEngineRow's class, so this pair handles the engine column and its
        // chooser button.
        table.setDefaultRenderer(SearchEngineRow.getRowClass(),
                                         new AWRSEColumnTableRenderer());
        table.setDefaultEditor(SearchEngineRow.getRowClass(),
                               new AWRSEColumnTableEditor());
        // Wrapped in a scroll pane so the header shows and long CSV lists can scroll.
        return new CustomScrollPane(table);
    }
    
    /**
     * Takes collected data and loads it into the table 
     */
    private void loadSelections()
    {
        // get the collected aliases
        AbstractList collectedIds = settings.getValidColumnIds();
        // Rows are edited in place, and refreshTable at the end repaints them.
        Vector dataVector = tableModel.getDataVector();
        
        // When the template holds no valid column ids, every row is unchecked, overriding the TRUE
        // that each new row starts with.
        if (collectedIds == null || collectedIds.size() == 0)
        {
            // mark no selection
            for (Iterator iterator = dataVector.iterator(); iterator.hasNext(); )
            {
                // Only the check flag changes here; engine ids stay -1 from construction.
                SearchEngineRow item = (SearchEngineRow)iterator.next();
                // user has not made any selections
                item.setItemChecked(Boolean.FALSE);
            }
        }
        else
        {
            // go through each records in the table
            for (Iterator iterator = dataVector.iterator(); iterator.hasNext(); )
            {
                SearchEngineRow item = (SearchEngineRow)iterator.next();
                // The CSV name is the key the template uses for its stored ids.
                String fieldAlias = item.getItemName();
                // Returns -1 for a name with no stored id, which is the same marker
                // SearchEngineRow uses for "no engine".
                int value = settings.getColumnId(fieldAlias);
                
                // Rows without a stored id are unchecked. Rows with one keep their initial check
                // and get the id.
                if (value == -1)
                {
                    // the user has not selected search engines for this item
                    item.setItemChecked(Boolean.FALSE);
                }
                else
                {
                    // setEngineId also looks up the display name from the registry, so the label
                    // is ready for the renderer.
                    item.setEngineId(value);
                }
            }
        }
        // make sure the table is updated
        refreshTable();
    }

    /**
     * Repaints every row while keeping the highlighted row. Used after bulk check changes and
     * after the chooser sets an engine.
     */
    private void refreshTable()
    {
        // make sure the correct row remains selected
        int selectedIndex = table.getSelectedRow();
        // A full data-changed event makes JTable clear its selection, which is why the index is
        // read just before.
        tableModel.fireTableDataChanged();
        // -1 means no row was selected, so there is nothing to restore.
        if (selectedIndex != -1)
        {
            // Reselects the same index. The number of rows does not change while this step is
            // shown.
            table.setRowSelectionInterval(selectedIndex, selectedIndex);
        }
    }
    
    /**
     * Renders header cells with centered text and the look of the table's own header.
     */
    static class HeaderRenderer extends DefaultTableCellRenderer
    {
        public HeaderRenderer()
        {
            // Centers the label in the header cell.
            setHorizontalAlignment(SwingConstants.CENTER);
            setHorizontalTextPosition(SwingConstants.LEFT);
        }
        
        /**
         * Style is copied from the table's header on every call, so a look-and-feel change is
         * picked up the next time the header paints.
         */
        public Component getTableCellRendererComponent(JTable table,
                Object value, boolean isSelected, boolean hasFocus, int row,
                int column)
        {
            JTableHeader tableHeader = table.getTableHeader();
            // copy settings from the table header 
            setForeground(tableHeader.getForeground());
            setBackground(tableHeader.getBackground());
            setFont(tableHeader.getFont());
            // A null column name shows as an empty header instead of throwing.
            setText((value == null) ? "" : value.toString());
            // Uses the look-and-feel's header cell border so the custom header matches standard
            // headers.
            setBorder(UIManager.getBorder("TableHeader.cellBorder"));
            return this;            
        }
    }
    
    /**
     * Flips the check state of every row; engine ids stay as they are.
     */
    private class InvertAction extends AbstractAction
    {
        public InvertAction()
        {
            putValue(Action.NAME, LocalizedStrings.getString(bundle, "se.select.invert"));            
        }

        /**
         * Example: rows checked TRUE, FALSE, TRUE become FALSE, TRUE, FALSE.
         */
        public void actionPerformed(ActionEvent arg0)
        {
            Vector dataVector = tableModel.getDataVector();
            for (Iterator iterator = dataVector.iterator(); iterator.hasNext(); )
            {
                SearchEngineRow item = (SearchEngineRow)iterator.next();
                item.setItemChecked(item.getItemChecked().booleanValue()
                                    ? Boolean.FALSE : Boolean.TRUE);
            }
            // Repaints the checkboxes and keeps the highlighted row.
            refreshTable();
        }
    }
    
    /**
     * Unchecks every row but keeps their engine ids, so checking a row again restores its pairing.
     */
    private class DeselectAllAction extends AbstractAction
    {
        public DeselectAllAction()
        {
            // The label comes from a shared bundle key also used outside this step.
            putValue(Action.NAME, LocalizedStrings.getString(bundle, "reports.custom.deselect"));            
        }

        public void actionPerformed(ActionEvent arg0)
        {
            Vector dataVector = tableModel.getDataVector();
            for (Iterator iterator = dataVector.iterator(); iterator.hasNext(); )
            {
                SearchEngineRow item = (SearchEngineRow)iterator.next();
                item.setItemChecked(Boolean.FALSE);
            }
            refreshTable();
        }
    }
    
    /**
     * Checks every row. isCompleted will then fail on the first row that still has no engine.
     */
    private class SelectAllAction extends AbstractAction
    {
        public SelectAllAction()
        {
            putValue(Action.NAME, LocalizedStrings.getString(bundle, "se.select.all"));
        }

        public void actionPerformed(ActionEvent arg0)
        {
            Vector dataVector = tableModel.getDataVector();
            for (Iterator iterator = dataVector.iterator(); iterator.hasNext(); )
            {
                SearchEngineRow item = (SearchEngineRow)iterator.next();
                item.setItemChecked(Boolean.TRUE);
            }
            refreshTable();
        }
    }
    
    /**
     * Two columns backed by one SearchEngineRow per CSV name. Column 0 exposes the row's
     * SelectionItem and column 1 exposes the row itself.
     */
    static class SearchEngineTableModel extends DefaultTableModel
    {
        /**
         * Kept only for the constructor's hasSearchEngineId check.
         */
        private CsvImportWizardStep mStartProjectWizard;

        /**
         * Creates a new table model with two columns and fills it with selection data 
         */
        public SearchEngineTableModel(CsvImportWizardStep startProjectWizard, ImportCsvTemplate importTemplate)
        {
            mStartProjectWizard = startProjectWizard;
            // Column titles come from the bundle; these are the texts HeaderRenderer draws.
            setColumnIdentifiers(new String[]{
                    LocalizedStrings.getString(bundle, "csv.searchengines"),
                    LocalizedStrings.getString(bundle, "awr.searchengines")
                });

            // The sort below works directly on the list the template returns, so the template's
            // own list ends up reordered too.
            AbstractList searchEngines = importTemplate.getColumnNames();
            // No names means no rows. The table shows headers only and isCompleted fails with the
            // nothing-selected message.
            if (searchEngines == null)
            {
                // no CSV search engines were collected
                return;
            }
            // sort CSV search engines
            Collections.sort(searchEngines);
            // Declared but not read in this constructor.
            int selectedIndex = -1;
            
            for (Iterator i = searchEngines.iterator(); i.hasNext(); )
            {
                // The elements are cast to String, so the template's column names must be strings.
                String csvAlias = (String)i.next();
                // Looks up the stored id for this name. -1 when none is stored.
                int engineId = importTemplate.getColumnId(csvAlias);
                boolean enabled = true;
                // create a new row with placeholders
                SearchEngineRow item = new SearchEngineRow(csvAlias);

                // A row whose stored id the wizard reports through hasSearchEngineId gets its
                // engine column locked. The checkbox column stays editable.
                if (mStartProjectWizard.hasSearchEngineId(engineId))
                {
                    enabled = false;
                }
                // populate the rest of the item
                item.setSelected(enabled);
                // Added straight into DefaultTableModel's dataVector with no event fired. Nothing
                // is listening yet, because the JTable is created after the model.
                dataVector.add(item);
            }
        }

        /** Column 0 only updates the check state of the row */
        public void setValueAt(Object aValue, int rowIndex, int columnIndex)
        {
            // The checkbox editor hands back the row's own SelectionItem, so only its check flag
            // is copied back.
            if (columnIndex == 0)
            {
                // rowIndex is a model index and is used directly, since the table applies no
                // sorting or filtering.
                SearchEngineRow item = (SearchEngineRow)dataVector.get(rowIndex);
                item.setItemChecked((((SelectionItem)aValue).getChecked()));
            }
            else
            {
                // For column 1 the editor returns the same SearchEngineRow it was given, so this
                // puts back the row that was already there.
                dataVector.set(rowIndex, aValue);
            }
            // Fires one cell-update event so just the edited cell repaints.
            fireTableCellUpdated(rowIndex, columnIndex);
        }

        public boolean isCellEditable(int rowIndex, int columnIndex)
        {
            // Checking and unchecking is always allowed, even on rows whose engine is locked.
            if (columnIndex == 0)
            {
                return true;
            }
            SearchEngineRow item = (SearchEngineRow)dataVector.get(rowIndex);
            // The engine column can be edited only when the row's selected flag is true. The
            // constructor sets it false when the stored id is reported by hasSearchEngineId.
            return item.isSelected();
        }

        public Object getValueAt(int rowIndex, int columnIndex)
        {
            SearchEngineRow item = (SearchEngineRow)dataVector.get(rowIndex);
            if (columnIndex == 0)
            {
                // Column 0 gets the SelectionItem holding the check flag and CSV name.
                return item.getItem();
            }
            // Column 1 gets the whole row, because its renderer needs the engine name and the
            // row's selected flag.
            return item;
        }

        public Class getColumnClass(int columnIndex)
        {
            if (columnIndex == 0)
            {
                // The class is taken from a cached instance instead of a literal, but it is the
                // same class object.
                return SelectionItem.getItemClass();
            }
            return SearchEngineRow.getRowClass();
        }
    }
    
    /**
     * Draws the checkbox column: the check state and CSV name from the SelectionItem, in selection
     * or normal table colors.
     */
    static class CSVSEColumnTableRenderer extends CSVSEColumnTableRendererComponent implements TableCellRenderer
    {
        /**
         * Default constructor
         */
        public CSVSEColumnTableRenderer()
        {
            super();
        }

        public Component getTableCellRendererComponent(JTable table,
                                                       Object value,
                                                       boolean isSelected,
                                                       boolean hasFocus,
                                                       int row,
                                                       int column)
        {
            SelectionItem item = (SelectionItem)value;
            // Mirrors the item's Boolean into the checkbox. A null check flag would fail on
            // unboxing here.
            SetSelected(item.getChecked());
            SetText(item.getText());

            // colors
            if (isSelected)
            {
                // Selected rows use the table's selection colors so the checkbox cell blends with
                // the rest of the row.
                SetColor(table.getSelectionBackground(), table.getSelectionForeground());
            }
            else
            {
                SetColor(table.getBackground(), table.getForeground());
            }
            return this;
        }
    }
    
    /**
     * A checkbox followed by a label in one GridBag row. The renderer and editor for column 0 both
     * use this layout.
     */
    static class CSVSEColumnTableRendererComponent extends JPanel
    {
        private JCheckBox mCheckBox;
        private JLabel mLabel;

        /**
         * Default constructor
         */
        public CSVSEColumnTableRendererComponent()
        {
            super(new GridBagLayout());
            // setup UI

            mLabel = new JLabel();
            mLabel.setOpaque(false);
            mLabel.setBorder(BorderFactory.createEmptyBorder());
            mLabel.setFocusable(false);

            mCheckBox = new JCheckBox();
            mCheckBox.setFocusable(false);
            mCheckBox.setOpaque(false);
            // With no focus, opacity or border, the checkbox takes the panel's background and
            // looks the same in renderer and editor.
            mCheckBox.setBorder(BorderFactory.createEmptyBorder());
            // do not paint the border
            mCheckBox.setBorderPainted(false);

            // add custom editor to the table
            GridBagConstraints gbc = new GridBagConstraints();

            // checkbox
            gbc.gridy = 0;
            gbc.gridx = 0;
            // Small left and right insets set the checkbox off from the cell edge and from the
            // label.
            gbc.insets = new Insets(1, 4, 0, 2);
            gbc.anchor = GridBagConstraints.WEST;
            add(mCheckBox, gbc);

            // label
            gbc.gridx++;
            // The label takes all extra horizontal space, so the checkbox stays pinned to the
            // left.
            gbc.weightx = 1;
            gbc.insets = new Insets(0, 0, 0, 0);
            add(mLabel, gbc);
        }

        public void AddActionListener(ActionListener l)
        {
            // Only a click on the checkbox fires this. Clicks on the label or panel go to the
            // mouse listeners instead.
            mCheckBox.addActionListener(l);
        }

        public void AddMouseListener(MouseListener l)
        {
            // Registered on both the label and the panel, so a click anywhere in the cell other
            // than the checkbox ends editing.
            mLabel.addMouseListener(l);
            addMouseListener(l);
        }

        public void SetSelected(boolean s)
        {
            mCheckBox.setSelected(s);
        }

        public void SetText(String t)
        {
            mLabel.setText(t);
        }

        /**
         * The checkbox is not recolored; being transparent, it shows the panel background set
         * here.
         */
        public void SetColor(Color b, Color f)
        {
            setBackground(b);
            setForeground(f);
            mLabel.setBackground(b);
            mLabel.setForeground(f);
        }
    }
    
    /**
     * Edits the checkbox column. The click toggles the row's own SelectionItem directly, and
     * stopping the edit lets setValueAt copy the flag back.
     */
    static class CSVSEColumnTableEditor extends AbstractCellEditor implements TableCellEditor
    {
        private SelectionItem mElement;
        private CSVSEColumnTableRendererComponent mComponent;

        /**
         * Default constructor
         */
        public CSVSEColumnTableEditor()
        {
            mComponent = new CSVSEColumnTableRendererComponent();
            // Flips the check flag of the item being edited, then stops editing. The JTable then
            // calls getCellEditorValue and setValueAt with that same item.
            mComponent.AddActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e)
                {
                    // track selection
                    mElement.setChecked(mElement.getChecked().booleanValue()
                                        ? Boolean.FALSE : Boolean.TRUE);
                    // Without this the cell would stay in editing mode and the toggle would not
                    // repaint until focus moved.
                    fireEditingStopped();
                }
            });
            // A press or release outside the checkbox ends editing without changing the check
            // state.
            mComponent.AddMouseListener(new MouseAdapter() {
                public void mousePressed(MouseEvent e)
                {
                    fireEditingStopped();
                }
                public void mouseReleased(MouseEvent e)
                {
                    fireEditingStopped();
                }
            });
        }

        public Component getTableCellEditorComponent(JTable table,
                                                     Object value,
                                                     boolean isSelected,
                                                     int row,
                                                     int column)
        {
            // Keeps a reference to the row's live SelectionItem, so the toggle changes the model
            // object itself.
            mElement = (SelectionItem)value;
            // Only the text is set here; the checkbox keeps the state it has inside this editor's
            // own component.
            mComponent.SetText(mElement.getText());

            return mComponent;
        }

        public Object getCellEditorValue()
        {
            // Returns the same item the table passed in, which setValueAt then reads for column 0.
            return mElement;
        }
    }
    
    /**
     * A "..." button followed by a label in one GridBag row. The renderer and editor for column 1
     * both use this layout.
     */
    static class AWRSEColumnTableRendererComponent extends JPanel
    {
        private JButton mButton;
        private JLabel mLabel;

        /**
         * Default constructor
         */
        public AWRSEColumnTableRendererComponent()
        {
            super(new GridBagLayout());
            // setup UI

            mButton = new JButton("...");
            // A thin empty border keeps the "..." button small enough to fit inside a table row.
            mButton.setBorder(BorderFactory.createEmptyBorder(1, 3, 1, 3));
            mButton.setFocusable(false);
            // do not paint the border
            mButton.setBorderPainted(false);

            // layout comps
            GridBagConstraints gbc = new GridBagConstraints();

            // button
            gbc.gridy = 0;
            gbc.gridx = 0;
            gbc.anchor = GridBagConstraints.WEST;
            // The button sits flush at the left; the label gets a 4-pixel gap set below.
            gbc.insets = new Insets(0, 0, 0, 0);
            add(mButton, gbc);

            mLabel = new JLabel();
            // label
            gbc.weightx = 1;
            gbc.insets = new Insets(0, 4, 0, 0);
            gbc.gridx++;
            add(mLabel, gbc);
        }

        /**
         * Disables both parts for rows whose engine column is locked, so they draw greyed out.
         */
        public void SetEditingEnabled(boolean a)
        {
            mButton.setEnabled(a);
            mLabel.setEnabled(a);
        }

        public void SetText(String t)
        {
            mLabel.setText(t);
        }

        /**
         * Like the checkbox component, this covers both the label and the panel, so clicks outside
         * the button can end editing.
         */
        public void AddComponentMouseListener(MouseListener l)
        {
            mLabel.addMouseListener(l);
            addMouseListener(l);
        }

        public void AddButtonActionListener(ActionListener l)
        {
            mButton.addActionListener(l);
        }

        /**
         * Affects only the button, unlike SetEditingEnabled, which also greys the label.
         */
        public void SetEnabled(boolean b)
        {
            mButton.setEnabled(b);
        }

        public void SetColor(Color b, Color f)
        {
            // The button is not recolored here.
            setBackground(b);
            setForeground(f);
            mLabel.setBackground(b);
            mLabel.setForeground(f);
        }
    }
    
    /**
     * Draws the engine column: the chosen engine's name, or the "no engine selected" text
     * highlighted in red.
     */
    static class AWRSEColumnTableRenderer extends AWRSEColumnTableRendererComponent implements TableCellRenderer
    {
        /**
         * Default constructor
         */
        public AWRSEColumnTableRenderer()
        {
            super();
            // Starts with the placeholder text. Each render call overwrites it with the row's own
            // label.
            SetText(noSelectedText);
        }

        public Component getTableCellRendererComponent(JTable table,
                                                       Object value,
                                                       boolean isSelected,
                                                       boolean hasFocus,
                                                       int row,
                                                       int column)
        {
            SearchEngineRow item = (SearchEngineRow)value;
            String label = item.getDisplayName();
            // Locked rows draw a disabled button and label.
            SetEditingEnabled(item.isSelected());
            SetText(label);

            if (isSelected)
            {
                SetColor(table.getSelectionBackground(), table.getSelectionForeground());
            }
            else
            {
                // Compares the label against the placeholder text, so an unassigned row stands out
                // only while it is not selected.
                if (!noSelectedText.equals(label))
                {
                    SetColor(table.getBackground(), table.getForeground());
                }
                else
                {
                    // Fixed red on white marks rows that still need an engine, whatever the
                    // table's own colors are.
                    SetColor(Color.WHITE, Color.RED);
                }
            }
            return this;
        }
    }
    
    /**
     * Edits the engine column. It is an inner class because it calls isIdUsed and refreshTable and
     * reads the wizard's dialog.
     */
    class AWRSEColumnTableEditor extends AbstractCellEditor implements TableCellEditor
    {
        private SearchEngineRow mElement;
        private AWRSEColumnTableRendererComponent mComponent;

        /**
         * Default constructor
         */
        public AWRSEColumnTableEditor()
        {

            mComponent = new AWRSEColumnTableRendererComponent();
            mComponent.AddButtonActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e)
                {
                    // Editing is stopped before the chooser opens, so the table is no longer in an
                    // editing state while the dialog is shown.
                    AWRSEColumnTableEditor.this.fireEditingStopped();
                    
                    // Guards against a button action before any cell has been handed to this
                    // editor.
                    if (mElement == null)
                    {
                        return;
                    }
                    
                    // show search engines
                    String keyword = mElement.getItem().getText();
                    selector.setKeyword(keyword);
                    selector.show();
                    // check that we have a new valid selection
                    int selectedIndex = selector.getSelectedIndex();
                    // -1 means nothing was chosen. Choosing the row's current engine is also
                    // skipped, so a row never clashes with itself in isIdUsed.
                    if (selectedIndex != -1 && selectedIndex != mElement.getEngineId())
                    {
                        // there is a selection
                        if (isIdUsed(selectedIndex))
                        {
                            // the ID is already used
                            String message = LocalizedStrings.format(bundle, "select.awr.se.error",
                                        mElement.getItemName(), SearchEngineRegistry.getInstance().getDisplayNameById(
                                                selectedIndex));
                            String title = LocalizedStrings.getString(bundle, "error");
                            // Reports which CSV name was being edited and the engine that is
                            // already taken, then returns with the row unchanged.
                            JOptionPane.showMessageDialog(wizard.getDialog(), message, title, JOptionPane.ERROR_MESSAGE);
                            return;
                        }
                        // a new value was chosen
                        mElement.setEngineId(selectedIndex);
                        // The name is looked up again right after setEngineId has already set it
                        // from the same registry call.
                        mElement.setEngineName(SearchEngineRegistry.getInstance().getDisplayNameById(selectedIndex));
                        // Choosing an engine also checks the row, so the new pairing is saved by
                        // isCompleted without a separate click.
                        mElement.setItemChecked(Boolean.TRUE);
                        // A full refresh repaints the label and checkbox of the changed row while
                        // keeping the highlighted row.
                        refreshTable();
                    }
                    AWRSEColumnTableEditor.this.fireEditingStopped();
                }
            });
            // Clicks outside the button end editing without opening the chooser.
            mComponent.AddComponentMouseListener(new MouseAdapter() {
                public void mousePressed(MouseEvent e)
                {
                    fireEditingStopped();
                }
                public void mouseReleased(MouseEvent e)
                {
                    fireEditingStopped();
                }
            });
        }

        public Component getTableCellEditorComponent(JTable table,
                                                     Object value,
                                                     boolean isSelected,
                                                     int row,
                                                     int column)
        {
            // Holds the row itself, so the button handler changes the model object directly.
            mElement = (SearchEngineRow)value;
            // Locked rows show a disabled button, though isCellEditable already keeps them from
            // being edited.
            mComponent.SetEditingEnabled(mElement.isSelected());
            mComponent.SetText(mElement.getDisplayName());
            return mComponent;
        }

        public Object getCellEditorValue()
        {
            // The row returned is the same object the model already holds, which setValueAt puts
            // back in place.
            return mElement;
        }
    }
    
    /**
     * One table row: the CSV column's check flag and name in a SelectionItem, plus the chosen
     * engine's id and name and a flag saying whether the engine column may be edited.
     */
    static class SearchEngineRow 
    {
        /**
         * Cached class object that the table uses as the column 1 class for the renderer and
         * editor lookup.
         */
        private static Class rowClass;
        
        private SelectionItem item;
        /**
         * -1 means no engine chosen. getDisplayName, collectSelected and isIdUsed all treat it
         * that way.
         */
        private int engineId;
        /**
         * Set only by setEngineId or setEngineName; null until one of them runs.
         */
        private String engineName;
        /**
         * Editability of the engine column; separate from the check flag in item.
         */
        private boolean selected;

        public SearchEngineRow(String text)
        {
            // A new row starts checked, with no engine (-1) and an editable engine column.
            this(Boolean.TRUE, text, -1, true);
        }
        
        public SearchEngineRow(Boolean value, String text, int engineId, boolean selected)
        {
            item = new SelectionItem(value, text);
            this.engineId = engineId;
            this.selected = selected;
        }
        
        public void setSelected(boolean selected)
        {
            this.selected = selected;
        }

        public boolean isSelected()
        {
            return this.selected;
        }



        public int getEngineId()
        {
            return engineId;
        }
        
        public void setEngineId(int engineId)
        {
            this.engineId = engineId;
            // The display name is resolved from the registry as soon as the id changes, so the two
            // stay in step.
            engineName = SearchEngineRegistry.getInstance().getDisplayNameById(this.engineId);
        }
        
        public void setEngineName(String engineName)
        {
            this.engineName = engineName;
        }
        
        /** @return display name. */
        public String getDisplayName()
        {
            // Checking the id first means a row with no engine shows the placeholder even while
            // engineName is still null.
            if (engineId == -1)
            {
                return noSelectedText;
            }
            return engineName;
        }
        
        public SelectionItem getItem()
        {
            return item;
        }

        public Boolean getItemChecked()
        {
            return item.getChecked();
        }

        public void setItemChecked(Boolean itemChecked)
        {
            // Writes through to the shared SelectionItem, so the checkbox column sees the change
            // right away.
            this.item.setChecked(itemChecked);
        }
        
        public String getItemName()
        {
            return item.getText();
        }
        
        static Class getRowClass()
        {
            // Built lazily from a throwaway row. The result equals the class literal and is cached
            // for later calls.
            if (rowClass == null)
            {
                SearchEngineRow temp = new SearchEngineRow("");
                rowClass = temp.getClass();
            }
            
            return rowClass;
        }
    }
    
    /**
     * The check flag and CSV name shown in column 0. The same instance is shared by the row, the
     * renderer and the checkbox editor.
     */
    static class SelectionItem
    {
        /**
         * Cached class object that the table uses as the column 0 class for the renderer and
         * editor lookup.
         */
        private static Class itemClass;
        
        /**
         * A boxed Boolean; callers unbox it with booleanValue, so it must not be null when they
         * read it.
         */
        private Boolean checked;
        private String text;

        /**
         * Creates a new record with the given data
         */
        public SelectionItem(Boolean checked, String text)
        {
            this.checked = checked;
            this.text = text;
        }

        public Boolean getChecked()
        {
            return checked;
        }

        public void setChecked(Boolean checked)
        {
            this.checked = checked;
        }

        public String getText()
        {
            return text;
        }

        static Class getItemClass()
        {
            if (itemClass == null)
            {
                // The dummy instance exists only so getClass can be called on it; the cached class
                // equals the class literal.
                SelectionItem temp = new SelectionItem(Boolean.FALSE, "");
                itemClass = temp.getClass();
            }
            return itemClass;
        }
    }
}
