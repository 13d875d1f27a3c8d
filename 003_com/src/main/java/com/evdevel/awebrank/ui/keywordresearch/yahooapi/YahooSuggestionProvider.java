/*
 * Builds the Swing panel of a keyword research tool that fetches related suggestions for a query,
 * lets the user copy chosen ones into a collected list and adds that list to the project as
 * queries. getPanel creates every control and must run before searching, sorting or the popups,
 * which all use them. A search runs on a GroupThread that calls RelatedSuggestionRequest, sorts
 * the strings and hands them to the event thread. The cancelled flag and searchThread are shared
 * by both threads so that stopped or stale results are dropped. Adding skips keywords that the
 * project's query result set already knows.
 */
package com.evdevel.awebrank.ui.keywordresearch.yahooapi;

import com.evdevel.AbstractApplication;
import com.evdevel.GroupThread;
import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.db.QueryResultSet;
import com.evdevel.awebrank.project.Project;
import com.evdevel.awebrank.project.ProjectComponent;
import com.evdevel.awebrank.searchengine.Query;
import com.evdevel.awebrank.ui.UserInterface;
import com.evdevel.awebrank.ui.keywordresearch.KeywordAPIResearchTool;
import com.evdevel.awebrank.ui.keywordresearch.KeywordResearchProvider;
import com.evdevel.sorting.ColumnComparator;
import com.evdevel.ui.CustomScrollPane;
import com.evdevel.ui.JCombo;
import com.evdevel.util.LocalizedStrings;
import com.yahoo.search.RelatedSuggestionResults;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Vector;
import java.util.logging.Level;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JProgressBar;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;

import org.apache.commons.httpclient.HttpClient;

public class YahooSuggestionProvider implements KeywordResearchProvider {

    /**
     * Owner window: it is the parent of every warning dialog and is closed by the add and cancel
     * buttons.
     */
    private KeywordAPIResearchTool researchTool;

    private Project project;

    private JButton getSuggestButton;

    private JButton addButton;

    private PriorityTableModel suggestionModel;

    private SelectedTableModel selectedModel;

    private JButton configureButton;

    /**
     * Shared by the worker's first sort, by header-click resorting and by the header renderer's
     * direction icon.
     */
    private SuggestionComparator suggestionComparator;

    private SelectedComparator selectedComparator;

    private JTextField queryField;

    private JTable selectedTable;

    private JTable suggestionTable;

    /**
     * Loaded once in the constructor; isExisting and isCollected consult it, and a null value
     * makes both return false.
     */
    private QueryResultSet queryResultSet;

    private ProgressPanel progressPanel;

    private JButton closeButton;

    /**
     * Set at the start of every search attempt, including one that stops at a missing key or an
     * empty query, and never reset.
     */
    private boolean searched = false;

    private JCombo apiKeyCombo;

    /**
     * Cleared when a search starts and set by StopCrawling. The worker checks it between steps,
     * and the event-thread callback checks it before showing results.
     */
    private boolean cancelled = false;

    /**
     * The running search. A newer search replaces it, so an older search that is still running
     * can no longer show its results or stop the newer one.
     */
    private GroupThread searchThread;

    public YahooSuggestionProvider(KeywordAPIResearchTool researchTool, Project project) {
        this.researchTool = researchTool;
        this.project = project;
        queryResultSet = this.project.GetQueries(null);
        // The progress panel is created ahead of getPanel, which places it under the suggestion
        // list; its Show and StopCrawling call setControlsEnabled and so need the controls that
        // getPanel creates.
        progressPanel = new ProgressPanel();
    }

    public String getTitle() {
        return UserInterface.GetSimpleResource("yahoo.api.suggest");
    }

    /**
     * Called with false when the progress panel is shown and with true from StopCrawling, so the
     * query, both lists and the suggest, add and configure buttons are locked while a search runs.
     */
    private void setControlsEnabled(boolean isEnabled) {
        getSuggestButton.setEnabled(isEnabled);
        addButton.setEnabled(isEnabled);
        configureButton.setEnabled(isEnabled);
        queryField.setEnabled(isEnabled);
        suggestionTable.setEnabled(isEnabled);
        selectedTable.setEnabled(isEnabled);
    }

    private void cancel() {
        cancelled = true;
    }

    /**
     * Creates every control and must be called before any method that touches them; calling it
     * again replaces the fields with new components. The key combo and query row sit on top, the
     * two lists share a two-row grid in the middle, and the configure, add and cancel buttons are
     * at the bottom.
     */
    public JPanel getPanel() {
        JPanel operationsPanel = new JPanel(new BorderLayout(3, 3));

        apiKeyCombo = new JCombo();
        apiKeyCombo.setRenderer(new DefaultListCellRenderer() {
            public Component getListCellRendererComponent(JList list,
                    Object value, int index, boolean isSelected, boolean cellHasFocus) {
                Component c = super.getListCellRendererComponent(list, value, index,
                        isSelected, cellHasFocus);
                // An empty key list is held as a single null item, which this renderer labels with
                // the localized "none" text in angle brackets.
                if (value == null) {
                    setText("<" + UserInterface.GetSimpleResource("none") + ">");
                }
                return c;
            }
        });

        // loadApiKeys fills apiKeyCombo, so it can only run after the combo box is created above.
        loadApiKeys();
        addButton = new JButton(UserInterface.GetSimpleResource("kw.suggest.add"));
        addButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // The tool window is closed first and the keywords are added afterwards, in the
                // same event.
                researchTool.Close();
                addSelectedKeywords();
            }
        });

        getSuggestButton = new JButton(UserInterface.GetSimpleResource("get.yahoo.suggest"));
        getSuggestButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                startSearch();
            }
        });

        closeButton = new JButton(UserInterface.cancelLabel);
        closeButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                researchTool.Close();
            }
        });

        configureButton = new JButton(UserInterface.GetSimpleResource("configure"));
        configureButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                openConfiguration();
            }
        });
        JPanel buttonsPanel = new JPanel(new FlowLayout());
        buttonsPanel.add(configureButton);
        buttonsPanel.add(Box.createHorizontalStrut(20));
        buttonsPanel.add(addButton);
        buttonsPanel.add(closeButton);
        queryField = new JTextField();
        // Pressing Enter in the query field runs the same action as the suggest button.
        queryField.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent arg0) {
                getSuggestButton.doClick();
            }
        });
        // Must come before the layout below, which wraps suggestionTable and selectedTable in
        // scroll panes.
        initTables();
        JPanel apiPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        apiPanel.add(new JLabel(UserInterface.GetSimpleResource("yahoo.api.key")));
        apiPanel.add(Box.createHorizontalStrut(3));
        apiPanel.add(apiKeyCombo);

        JPanel topPanel = new JPanel(new BorderLayout(3, 3));
        topPanel.add(apiPanel, BorderLayout.NORTH);
        topPanel.add(queryField, BorderLayout.CENTER);
        topPanel.add(new JLabel(UserInterface.GetSimpleResource("query.title") + ":"), BorderLayout.WEST);
        topPanel.add(getSuggestButton, BorderLayout.EAST);

        operationsPanel.add(topPanel, BorderLayout.NORTH);
        operationsPanel.add(buttonsPanel, BorderLayout.SOUTH);

        JPanel tablesPanel = new JPanel(new BorderLayout());
        tablesPanel.setBorder(BorderFactory.createTitledBorder(UserInterface.GetSimpleResource("collected.keywords")));

        JPanel leftPanel = new JPanel(new BorderLayout());
        leftPanel.setBorder(BorderFactory.createTitledBorder(UserInterface.GetSimpleResource("suggested.keywords")));
        leftPanel.add(new CustomScrollPane(suggestionTable), BorderLayout.CENTER);
        leftPanel.add(progressPanel, BorderLayout.SOUTH);

        tablesPanel.add(new CustomScrollPane(selectedTable), BorderLayout.CENTER);

        // The top grid row holds the suggestion list with the progress panel beneath it; the
        // bottom row holds the collected list with its add-to-selected button above.
        JPanel innerPanel = new JPanel(new GridLayout(2, 1, 5, 5));
        innerPanel.add(leftPanel);

        JPanel addPanel = new JPanel(new BorderLayout());
        addPanel.add(tablesPanel, BorderLayout.CENTER);

        JPanel addButtonPanel = new JPanel(new FlowLayout());
        addButtonPanel.add(new JButton(new AddToSelected()));
        addPanel.add(addButtonPanel, BorderLayout.NORTH);

        innerPanel.add(addPanel);

        operationsPanel.add(innerPanel, BorderLayout.CENTER);

        return operationsPanel;
    }

    /**
     * Gives each table its own comparator, starting at sort column 1 ascending, plus a header
     * renderer and a click sorter that share that comparator. A header click therefore changes
     * both the order used for resorting and the column that shows the icon. The suggestion table's
     * renderer and sorter get the flag true, which shifts view columns by one against the
     * comparator's column.
     */
    private void initTables() {
        suggestionComparator = new SuggestionComparator();
        suggestionComparator.setSortColumn(1);
        suggestionComparator.setAscending(true);

        selectedComparator = new SelectedComparator();
        selectedComparator.setSortColumn(1);
        selectedComparator.setAscending(true);

        suggestionModel = new PriorityTableModel();
        suggestionTable = new JTable(suggestionModel);

        selectedModel = new SelectedTableModel();
        selectedTable = new JTable(selectedModel);
        selectedTable.addMouseListener(new SelectedPopupListener());
        suggestionTable.addMouseListener(new SuggestionPopupListener());

        suggestionTable.setIntercellSpacing(new Dimension(0, 1));
        selectedTable.setIntercellSpacing(new Dimension(0, 1));

        suggestionTable.getTableHeader().setDefaultRenderer(new HeaderRenderer(suggestionComparator, true));
        suggestionTable.getTableHeader().addMouseListener(new HeaderClickSorter(suggestionComparator, true));

        selectedTable.getTableHeader().setDefaultRenderer(new HeaderRenderer(selectedComparator, false));
        selectedTable.getTableHeader().addMouseListener(new HeaderClickSorter(selectedComparator, false));

        UserInterface.setupTable(suggestionTable);
        UserInterface.setupTable(selectedTable);

        suggestionTable.setShowVerticalLines(false);
        selectedTable.setShowVerticalLines(false);
    }

    /**
     * Runs on the event thread. It validates the key and the query, shows the progress panel,
     * which disables the controls, and starts a worker that fetches and sorts the suggestions.
     */
    private void startSearch() {
        searched = true;
        final String apiKey = getSelectedApiKey();
        // getSelectedApiKey has already shown its warning when it returns null, so nothing more is
        // done here.
        if (apiKey == null) {
            return;
        }
        String query = queryField.getText().trim();
        if (query.length() == 0) {
            return;
        }
        // Clearing the flag lets a new search run after StopCrawling has set it for the previous
        // one.
        cancelled = false;
        // Indeterminate because the request reports no progress count; SetMessage fills the info
        // line with the localized text for the query and blanks the level line.
        progressPanel.mProgressBar.setIndeterminate(true);
        progressPanel.Show();
        progressPanel.SetMessage(LocalizedStrings.format(Application.getResourceBundle(), "retrieving.suggestions.for", query), "");
        searchThread = new GroupThread() {
            public void run() {
                // Captured so the event-thread callbacks can tell whether this worker is still the
                // one held in searchThread.
                final Thread worker = Thread.currentThread();
                try {
                    HttpClient client = new HttpClient();
                    RelatedSuggestionRequest suggestion = new RelatedSuggestionRequest(
                            apiKey, Application.GetDefaultProxySettings());
                    // The query is read again from the text field on the worker thread, so a
                    // change made after the button press can reach the request. The last argument
                    // is the timeout passed to HttpRequestHelper, in milliseconds.
                    RelatedSuggestionResults results = suggestion.searchRelatedSuggestions(client, queryField.getText().trim(), 3000);
                    // A null result becomes an exception so that it takes the same log-and-warning
                    // path as a failed request.
                    if (results == null) {
                        throw new Exception("Null results returned by Yahoo related keywords search");
                    }

                    Vector<String> suggestions = new Vector<String>();
                    // These checks between steps let StopCrawling abandon the search quietly:
                    // returning leaves the table untouched and shows no dialog.
                    if (results.getSuggestions() != null && cancelled) {
                        return;
                    }
                    // If getSuggestions returned null, this loop would throw NullPointerException,
                    // which the catch below turns into the warning dialog.
                    for (String s : results.getSuggestions()) {
                        if (cancelled) {
                            return;
                        }
                        suggestions.add(s);
                    }
                    if (cancelled) {
                        return;
                    }

                    // Uses suggestionComparator's current column and direction, so the list
                    // arrives already in the order the header shows.
                    Collections.sort(suggestions, suggestionComparator);
                    if (cancelled) {
                        return;
                    }
                    // The model's data is swapped on the event thread, and only while this search is
                    // the current one and not cancelled.
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            if (cancelled || searchThread != worker) {
                                return;
                            }
                            // The model takes this Vector itself, so later header-click sorts
                            // reorder it in place.
                            suggestionModel.mData = suggestions;
                            suggestionModel.fireTableDataChanged();
                            suggestionTable.repaint();
                            progressPanel.StopCrawling();
                        }
                    });
                } catch (Throwable t) {
                    Application.log(Level.INFO, "Error occured while accessing Yahoo API", t);
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            // A search that a newer one replaced leaves the newer one running.
                            if (searchThread != worker) {
                                return;
                            }
                            JOptionPane.showMessageDialog(researchTool,
                                UserInterface.GetSimpleResource("yahoo.api.invalid"),
                                UserInterface.GetSimpleResource("warning"),
                                JOptionPane.WARNING_MESSAGE);
                            progressPanel.StopCrawling();
                        }
                    });
                }
            }
        };
        searchThread.start();
    }

    /**
     * Wraps each entry of the collected list in a ProjectComponent holding a new Query and skips
     * entries that isExisting or isCollected reports. The batch goes to the project in one
     * UpdateQueries call, and nothing on the project is called when the list is empty or every
     * entry is skipped.
     */
    private void addSelectedKeywords() {
        ArrayList<ProjectComponent> selected = new ArrayList<ProjectComponent>();
        for (String selectedSuggestion : (Vector<String>) selectedModel.mData) {
            if (!isExisting(selectedSuggestion) && !isCollected(selectedSuggestion)) {
                Query query = new Query(selectedSuggestion);
                ProjectComponent projectComponent = new ProjectComponent(selectedSuggestion, 3);
                projectComponent.value = query;
                selected.add(projectComponent);
            }
        }

        if (selected.size() > 0) {
            // notify that new queries are added, then gather SE keys unless the setting is on
            project.ResetUpdateTodayStatus();
            project.UpdateQueries(selected);
            // The storage flag is read with a default of false, so when it was never stored the
            // gathering starts.
            if (!AbstractApplication.GetApplicationStorage().getBoolean("sekeyshowupdatedialog", false)) {
                project.StartGatheringSEKeyChanged();
            }
        }
    }

    /**
     * Selects rows 0 to size-1 of the suggestion data; with an empty list the interval is 0 to -1
     * and no row becomes selected.
     */
    private void setAllSelected(boolean select) {
        if (select) {
            suggestionTable.getSelectionModel().setSelectionInterval(0, suggestionModel.GetData().size() - 1);
        } else {
            suggestionTable.getSelectionModel().clearSelection();
        }
    }

    /**
     * Sorts the model's own Vector in place, then fires a full data change so the table rereads
     * every row.
     */
    private void sortSuggestions() {
        Collections.sort(suggestionModel.GetData(), suggestionComparator);
        suggestionModel.fireTableDataChanged();
        suggestionTable.repaint();
    }

    /**
     * Same steps as sortSuggestions, using the collected list and its own comparator.
     */
    private void sortSelected() {
        Collections.sort(selectedModel.mData, selectedComparator);
        selectedModel.fireTableDataChanged();
        selectedTable.repaint();
    }

    /**
     * Copies the highlighted suggestion rows into the collected list in selection order and skips
     * strings it already holds; contains uses equals, so the match is case-sensitive. For example,
     * rows 0 and 2 of [a, b, c] with [c] already collected add only a, giving [c, a].
     */
    private void addToSelected() {
        int[] selectedRows = suggestionTable.getSelectedRows();
        if (selectedRows == null) {
            return;
        }

        for (int i = 0; i < selectedRows.length; i++) {
            String suggestion = (String) suggestionModel.GetData().get(selectedRows[i]);
            if (!(selectedModel.mData.contains(suggestion))) {
                selectedModel.mData.add(suggestion);
            }
        }

        // One change event after the loop refreshes the collected table for all additions.
        selectedModel.fireTableDataChanged();
    }

    /**
     * Looks up the keyword's query id and tests it against secondary key set 0 of the result set;
     * a missing result set or key collection counts as not collected.
     */
    private boolean isCollected(String kw) {
        if (queryResultSet == null) {
            return false;
        }

        Collection<Integer> collectedQueriesIds = queryResultSet.GetSecondaryKeys(0);
        Integer queryId = queryResultSet.GetQueryID(kw);

        if (collectedQueriesIds == null) {
            return false;
        }

        return collectedQueriesIds.contains(queryId);
    }

    /**
     * Same lookup as isCollected, against secondary key set 1.
     */
    private boolean isExisting(String kw) {
        if (queryResultSet == null) {
            return false;
        }

        Collection<Integer> existingIDs = queryResultSet.GetSecondaryKeys(1);
        Integer queryId = queryResultSet.GetQueryID(kw);

        if (existingIDs == null) {
            return false;
        }

        return existingIDs.contains(queryId);
    }

    /**
     * searched becomes true on the first search attempt and is never reset, so from then on the
     * tool reports unsaved changes.
     */
    public boolean hasUnsavedChanges() {
        return searched;
    }

    /**
     * Reloads the key combo after DisplayPerformanceOptions returns so it reflects the
     * application's current key list; the combo is emptied first, so the previous selection is
     * lost.
     */
    private void openConfiguration() {
        project.DisplayPerformanceOptions();
        loadApiKeys();
    }

    /**
     * Fills the API key combo box with the Yahoo! API keys of the application.
     */
    private void loadApiKeys() {
        apiKeyCombo.removeAllItems();

        ArrayList<String> keys = Application.GetYahooApiKeys();
        // With no keys, one null item is added; the renderer shows it as "none" and
        // getSelectedApiKey rejects it.
        if (keys == null || keys.size() == 0) {
            apiKeyCombo.addItem(null);
        } else {
            for (String apiKey : keys) {
                apiKeyCombo.addItem(apiKey);
            }
        }
    }

    /**
     * Gets the currently selected key from the Yahoo! API key combo box on the search query panel.
     * If there isn't a selected key a warning dialog is shown and null is returned.
     *
     * @return API key <code>String</code> selected from the combo box;
     *         <code>null</code> if nothing is selected.
     */
    protected String getSelectedApiKey() {
        String result = (String) apiKeyCombo.getSelectedItem();
        // An empty string is rejected the same way as null.
        if (result == null || result.length() == 0) {
            JOptionPane.showMessageDialog(researchTool,
                    UserInterface.GetSimpleResource("yahoo.api.empty"),
                    UserInterface.GetSimpleResource("warning"),
                    JOptionPane.WARNING_MESSAGE);
            return null;
        }
        return result;
    }

    /**
     * Swing action used by the button above the collected list and by the suggestion table's
     * popup; each use creates its own instance with the same localized name, tooltip and icon.
     */
    class AddToSelected extends AbstractAction {

        public AddToSelected() {
            putValue(Action.NAME, UserInterface.GetSimpleResource("kw.add.to.selected"));
            putValue(Action.SHORT_DESCRIPTION, UserInterface.GetSimpleResource("kw.add.to.selected"));
            putValue(Action.SMALL_ICON, UserInterface.getUiImageIcon("add-api"));
        }

        public void actionPerformed(ActionEvent event) {
            addToSelected();
        }
    }

    /**
     * Hidden progress area under the suggestion list. Show disables the provider's controls and
     * reveals the panel, and StopCrawling reverses both. Its own button, the worker's success path
     * and its error path all finish through StopCrawling.
     */
    class ProgressPanel extends JPanel {

        private JProgressBar mProgressBar;

        private JLabel mLevel;

        private JLabel mInfo;

        private JButton mCancel;

        public ProgressPanel() {
            super(new BorderLayout());
            setVisible(false);
            BuildPanel();
        }

        /**
         * Serves both a user cancel and normal completion and always sets cancelled, so a search
         * that finished normally stays marked cancelled until the next startSearch clears the
         * flag.
         */
        private void StopCrawling() {
            cancel();
            setVisible(false);
            setControlsEnabled(true);
            suggestionTable.repaint();
        }

        private void BuildPanel() {
            JPanel cbMainPanel = new JPanel(new GridBagLayout());
            GridBagConstraints gbc = new GridBagConstraints();
            gbc.insets = new Insets(3, 0, 3, 0);
            gbc.gridx = 0;
            gbc.gridy = 0;
            gbc.weightx = 1;
            gbc.fill = GridBagConstraints.HORIZONTAL;

            mLevel = new JLabel();
            mInfo = new JLabel();
            mProgressBar = new JProgressBar();
            // Indeterminate from the start; startSearch sets this again each time before showing
            // the panel.
            mProgressBar.setIndeterminate(true);

            cbMainPanel.add(mInfo, gbc);
            gbc.gridy++;
            cbMainPanel.add(mProgressBar, gbc);
            gbc.gridy++;
            cbMainPanel.add(mLevel, gbc);
            add(cbMainPanel, BorderLayout.CENTER);

            mCancel = new JButton(UserInterface.GetSimpleResource("o.t"));
            JPanel cbEastPanel = new JPanel(new FlowLayout());
            cbEastPanel.add(mCancel);
            mCancel.addActionListener(
                    new ActionListener() {
                        public void actionPerformed(ActionEvent arg0) {
                            StopCrawling();
                        }
                    });

            add(cbEastPanel, BorderLayout.SOUTH);
            setBorder(BorderFactory.createTitledBorder(UserInterface.GetSimpleResource("kw.analysis.pr")));
        }

        public void Show() {
            setControlsEnabled(false);
            setVisible(true);
        }

        /**
         * Updates info messages and progress level message.
         *
         * @param info  info message <code>String</code> to be set.
         * @param level level message <code>String</code> to be set.
         */
        public void SetMessage(String info, String level) {
            mLevel.setText(level);
            mInfo.setText(info);
        }
    }

    /**
     * Single-column model over a Vector of collected keyword strings. addToSelected, the remove
     * popup and sortSelected change mData directly and fire the change events themselves.
     */
    class SelectedTableModel extends AbstractTableModel {

        private Vector mData;

        private final String[] kSelectedColumnNames = {
            UserInterface.GetSimpleResource("query.title")
        };

        public SelectedTableModel() {
            mData = new Vector();
        }

        public int getColumnCount() {
            return kSelectedColumnNames.length;
        }

        public String getColumnName(int col) {
            return kSelectedColumnNames[col];
        }

        public Class getColumnClass(int col) {
            return String.class;
        }

        public int getRowCount() {
            return mData.size();
        }

        public Object getValueAt(int row, int column) {
            // An empty Vector yields null here, although with getRowCount at 0 the table asks for
            // no rows.
            if ((mData == null) || (mData.size() == 0)) {
                return null;
            }
            return (String) mData.get(row);
        }
    }

    /**
     * Draws header cells in the header's own colours and font and puts a direction icon on the
     * column that the comparator sorts by. With hasSelectionColumn true, the comparator's column
     * is shifted by one, so sort column 0 is drawn on view column 1; the suggestion table is built
     * this way.
     */
    class HeaderRenderer extends DefaultTableCellRenderer {

        private final Border kHeaderBorder = UIManager.getBorder("TableHeader.cellBorder");

        private ColumnComparator mComparator;

        private boolean mHasSelection;

        public HeaderRenderer(ColumnComparator comparator, boolean hasSelectionColumn) {
            setHorizontalAlignment(SwingConstants.CENTER);
            setHorizontalTextPosition(SwingConstants.LEFT);
            mComparator = comparator;
            mHasSelection = hasSelectionColumn;
        }

        public Component getTableCellRendererComponent(JTable table, Object value,
                boolean isSelected, boolean hasFocus, int row, int column) {
            JTableHeader header = table.getTableHeader();
            if (header != null) {
                setForeground(header.getForeground());
                setBackground(header.getBackground());
                setFont(header.getFont());
            }
            // For example, sort column 1 marks view column 2 when the flag is true and view column
            // 1 when it is false.
            int displayCol = mHasSelection ? mComparator.getSortColumn() + 1 : mComparator.getSortColumn();
            if (displayCol == column) {
                if (mComparator.isAscending()) {
                    setIcon(UserInterface.getGotoIcon());
                } else {
                    setIcon(UserInterface.getOkIcon());
                }
            } else {
                setIcon(null);
            }
            setText((value == null) ? "" : value.toString());
            setBorder(kHeaderBorder);
            return this;
        }
    }

    /**
     * Resorts a table when its header is left-clicked: the clicked view column becomes the
     * comparator's sort column, then the matching list is sorted and the header repainted so the
     * renderer moves its icon.
     */
    class HeaderClickSorter extends MouseAdapter {

        private ColumnComparator comparator;

        private boolean isSuggestionTable;

        public HeaderClickSorter(ColumnComparator comparator, boolean isSearchResultTable) {
            this.comparator = comparator;
            isSuggestionTable = isSearchResultTable;
        }

        public void mouseClicked(MouseEvent ev) {
            if (ev.getButton() != MouseEvent.BUTTON1) {
                return;
            }

            JTableHeader header = (JTableHeader) ev.getSource();
            int columnToSort = header.columnAtPoint(ev.getPoint());

            // For the suggestion table, view column 0 is ignored and view column n maps to
            // comparator column n-1, mirroring HeaderRenderer's shift of one; clicking view column
            // 1 sets sort column 0.
            if (isSuggestionTable && columnToSort == 0) {
                return;
            }

            comparator.setSortColumn(isSuggestionTable ? columnToSort - 1 : columnToSort);

            if (isSuggestionTable) {
                sortSuggestions();
            } else {
                sortSelected();
            }
            header.repaint();
        }
    }

    /**
     * Compares suggestions case-insensitively for column 0, and any other column compares as
     * equal. A false isAscending negates the result, so "apple" against "Banana" is negative
     * ascending and positive descending.
     */
    class SuggestionComparator extends ColumnComparator {

        @Override
        protected int compareByColumn(Object obj1, Object obj2, int column, boolean isAscending) {
            String left = (String) obj1;
            String right = (String) obj2;
            int compare = 0;
            switch (column) {
                case 0:
                    compare = left.compareToIgnoreCase(right);
                    break;
            }
            return isAscending ? compare : -compare;
        }
    }

    /**
     * Same rule as SuggestionComparator, kept as its own instance so the collected list keeps its
     * own sort column and direction.
     */
    class SelectedComparator extends ColumnComparator {

        @Override
        protected int compareByColumn(Object obj1, Object obj2, int column, boolean isAscending) {
            String left = (String) obj1;
            String right = (String) obj2;
            int compare = 0;
            switch (column) {
                case 0:
                    compare = left.compareToIgnoreCase(right);
                    break;
            }
            return isAscending ? compare : -compare;
        }
    }

    /**
     * Checks for the popup trigger on both press and release because platforms differ on which
     * event carries it; the menu offers removal of the selected rows.
     */
    class SelectedPopupListener extends MouseAdapter {

        public void mousePressed(MouseEvent event) {
            if (event.isPopupTrigger()) {
                showPopup(event);
            }
        }

        public void mouseReleased(MouseEvent event) {
            if (event.isPopupTrigger()) {
                showPopup(event);
            }
        }

        private void showPopup(MouseEvent event) {
            JPopupMenu popupMenu = new JPopupMenu();
            JMenuItem menuItem = new JMenuItem(UserInterface.GetSimpleResource("remquery.title"));
            menuItem.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent event) {
                    int[] selectedRows = selectedTable.getSelectedRows();
                    if (null == selectedRows) {
                        return;
                    }
                    // Rows are removed from the highest index down so that earlier removals do not
                    // shift indexes still waiting; for selected rows 1 and 3, index 3 goes first,
                    // then index 1.
                    for (int i = selectedRows.length - 1; i >= 0; i--) {
                        selectedModel.mData.remove(selectedRows[i]);
                        selectedModel.fireTableDataChanged();
                    }
                }
            });
            popupMenu.add(menuItem);
            popupMenu.show(event.getComponent(), event.getX(), event.getY());
        }
    }

    /**
     * Popup on the suggestion table offering select all, select none and the add-to-selected
     * action.
     */
    class SuggestionPopupListener extends MouseAdapter {

        public void mousePressed(MouseEvent event) {
            if (event.isPopupTrigger()) {
                showPopup(event);
            }
        }

        public void mouseReleased(MouseEvent event) {
            if (event.isPopupTrigger()) {
                showPopup(event);
            }
        }

        private void showPopup(MouseEvent event) {
            JPopupMenu popupMenu = new JPopupMenu();
            JMenuItem menuItem = new JMenuItem(UserInterface.GetSimpleResource("sel.all"));
            menuItem.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent event) {
                    setAllSelected(true);
                }
            });
            popupMenu.add(menuItem);

            menuItem = new JMenuItem(UserInterface.GetSimpleResource("sel.none"));
            menuItem.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent event) {
                    setAllSelected(false);
                }
            });
            popupMenu.add(menuItem);

            popupMenu.addSeparator();

            // A fresh AddToSelected per popup, so the menu item shows the same text and icon as
            // the button and runs addToSelected.
            menuItem = new JMenuItem(new AddToSelected());
            popupMenu.add(menuItem);

            popupMenu.show(event.getComponent(), event.getX(), event.getY());
        }
    }

    /**
     * Single-column model of the suggestion list. A finished search replaces its mData Vector
     * wholesale, sortSuggestions sorts it in place, and GetData exposes the same Vector for
     * selection and copying.
     */
    class PriorityTableModel extends AbstractTableModel {

        private Vector mData;

        public PriorityTableModel() {
            mData = new Vector();
        }

        /**
         * Returns null only when mData is null; an index outside the Vector throws
         * ArrayIndexOutOfBoundsException.
         */
        public String GetObjectAtRow(int row) {
            if (mData == null) {
                return null;
            }

            return (String) mData.get(row);
        }

        public Class getColumnClass(int col) {
            return String.class;
        }

        /**
         * Every column index gets the same localized title, since the model has a single column.
         */
        public String getColumnName(int col) {
            return UserInterface.GetSimpleResource("query.title");
        }

        public int getColumnCount() {
            return 1;
        }

        public int getRowCount() {
            return (mData == null) ? 0 : mData.size();
        }

        public Object getValueAt(int row, int column) {
            if ((mData == null) || (mData.size() == 0)) {
                return null;
            }
            return (String) mData.get(row);
        }

        /**
         * Returns the data <code>Vector</code> contained in this table model.
         *
         * @return the data <code>Vector</code> contained in this table model.
         */
        public Vector GetData() {
            return mData;
        }
    }
}
