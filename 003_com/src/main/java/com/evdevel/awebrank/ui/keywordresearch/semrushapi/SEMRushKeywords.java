/*
 * Provides a keyword research panel that sends a domain, keyword or URL query through
 * SemrushClient, shows the returned rows in a checkable results table, and lets the user move
 * checked keywords into a collected list that is finally written to the project as new queries.
 * The panel is built lazily: getPanel creates the two table models, their comparators, renderers
 * and listeners, then the top, center and bottom panels, and last selects the first mode. The mode
 * and type combos set the flags held by SEMRushTableModel, and those flags together decide column
 * count, names, classes, values, sort keys and the priority menu entries. A search runs on a
 * background Task that pages through results with fetchAll and fetchPage, then hands the sorted
 * list to the event thread, where only the task still stored in searchTask may publish it. A
 * priority value is derived per row from a chosen numeric column, copied into each collected
 * keyword and stored on the queries created for the project.
 */
package com.evdevel.awebrank.ui.keywordresearch.semrushapi;

import com.evdevel.AbstractApplication;
import com.evdevel.Task;
import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.db.QueryResultSet;
import com.evdevel.awebrank.project.Project;
import com.evdevel.awebrank.project.ProjectComponent;
import com.evdevel.awebrank.reports.ReportUtils;
import com.evdevel.awebrank.searchengine.Query;
import com.evdevel.awebrank.ui.UserInterface;
import com.evdevel.awebrank.ui.keywordresearch.KeywordAPIResearchTool;
import com.evdevel.awebrank.ui.keywordresearch.KeywordResearchProvider;
import com.evdevel.sorting.ColumnComparator;
import com.evdevel.ui.CustomScrollPane;
import com.evdevel.ui.DropDown;
import com.evdevel.ui.JCombo;
import com.evdevel.ui.ThemeColors;
import com.evdevel.ui.util.NumberTextField;
import com.evdevel.util.EscapeDialog;
import com.evdevel.util.LocalizedStrings;
import com.evdevel.util.UrlOpener;
import com.evdevel.util.UrlParser;
import com.evdevel.util.semrush.BadAPIKeyException;
import com.evdevel.util.semrush.PhraseEntry;
import com.evdevel.util.semrush.PhraseStats;
import com.evdevel.util.semrush.SemrushClient;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Cursor;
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
import java.net.MalformedURLException;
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
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JProgressBar;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;

/**
 * Holds the Swing widgets, the API settings read from application storage and the search state.
 * Most members run from Swing listeners on the event thread; fetchAll, fetchPage and isCurrentTask
 * are also called from the search worker thread.
 */
public class SEMRushKeywords implements KeywordResearchProvider {

    /**
     * Written on the event thread by startSearch and by the result callback, and read from the
     * worker through isCurrentTask, which is why it is volatile. Null means no search is pending;
     * once it is replaced or cleared, an older worker no longer counts as current and its results
     * are dropped.
     */
    private volatile Task searchTask = null;

    /**
     * Set by startSearch once the query passes validation, cleared by resetState and reported by
     * hasUnsavedChanges, so the provider reports unsaved work after any search attempt since the
     * panel was built.
     */
    private boolean searched = false;

    /**
     * The API key, get-all flag and depth keys are read in the constructor and written by the OK
     * button of the configuration dialog.
     */
    public static final String API_KEY_PREF = "SEMRush.API.Key";
    public static final String GET_ALL_RESULTS_PREF = "SEMRush.API.get.all.results";
    public static final String DEPTH_PREF = "SEMRush.API.depth";
    public static final String RESULTS_PER_REQUEST_PREF = "SEMRush.API.results.per.request";

    /**
     * Opened by the clickable label in the configuration dialog.
     */
    static final public String API_URL = "http://www.semrush.com/api.html";

    /**
     * Project queries loaded once in the constructor; isInPrimarySet and isInSecondarySet look
     * keywords up here so that addSelectedQueries skips ones the project already holds.
     */
    private QueryResultSet queries;

    private Project project;
    private KeywordAPIResearchTool researchTool;

    private JButton suggestButton;
    private JButton addButton;
    private JButton closeButton;
    private JButton addToSelectedButton;
    private JButton configureButton;

    private JTextField queryField;

    private JTable resultsTable;
    private JTable selectedTable;

    /**
     * modeCombo holds the Integer codes 0, 1 and 2 rather than labels, and typeCombo holds label
     * strings whose position (0 or 1) is what fetchPage and the related flag interpret for the
     * current mode.
     */
    private JCombo modeCombo;
    private JCombo countryCombo;
    private JCombo typeCombo;
    private DropDown priorityDropDown;

    private JToolBar selectToolBar;

    private ProgressPanel progressPanel;

    private JPanel mainPanel;

    // state variables
    private int currentMode = -1;

    /**
     * The comparators keep the current sort column and direction; the header renderer, the header
     * sort listener and the search worker all read this same state.
     */
    private SEMRushTableModel resultsModel;
    private SelectedKeywordsTableModel selectedModel;

    private ResultsComparator resultsComparator;
    private SelectedKeywordsComparator selectedComparator;

    /**
     * Indexed by the Integer items of modeCombo: 0 is domain, 1 is keyword and 2 is URL.
     */
    private static String[] modeLabels = { UserInterface.GetSimpleResource("domain"),
            UserInterface.GetSimpleResource("keyword"),
            UserInterface.GetSimpleResource("kw.analysis.url") };

    /**
     * Entries 0 and 1 are offered in domain and URL modes, entries 2 and 3 in keyword mode; the
     * mode listener rebuilds typeCombo from this array each time the mode changes.
     */
    private static String[] typeLabels = { UserInterface.GetSimpleResource("organic.keys"),
            UserInterface.GetSimpleResource("adwords.keys"), UserInterface.GetSimpleResource("related.keys"),
            UserInterface.GetSimpleResource("phrasematch.keys") };

    /**
     * Defaults used when storage has no value. depth limits the number of rows only while
     * getAllResults is false; with getAllResults true, fetchAll keeps paging until a page comes
     * back empty.
     */
    private String apiKey = null;
    private boolean getAllResults = true;
    private int depth = 50;

    /**
     * Number of rows requested per API call; fetchAll moves its begin and end index forward by
     * this amount each round.
     */
    private static final int PAGE_SIZE = 100;
    /**
     * Header of the last column in both tables, the one that shows each row's derived priority.
     */
    private static final String NEW_PRIORITY_TITLE = UserInterface.GetSimpleResource("new.priority");

    /**
     * Codes sent from the priority dropdown to setPriorityFrom. They are not column indexes:
     * setPriorityFrom turns each into a column index of the current layout, so PRIORITY_FROM_CPC
     * becomes column 4 in the domain and URL layouts and column 2 in the keyword layout.
     */
    private static final int PRIORITY_FROM_AVERAGE_VOLUME = 0;
    private static final int PRIORITY_FROM_CPC = 1;
    private static final int PRIORITY_FROM_TRAFFIC_PERCENT = 2;
    private static final int PRIORITY_FROM_COSTS_PERCENT = 3;
    private static final int PRIORITY_FROM_RESULTS = 4;
    private static final int PRIORITY_FROM_COMPETITION = 5;
    private static final int PRIORITY_FROM_REQUESTS = 6;
    private static final int PRIORITY_FROM_CURRENT_VOLUME = 7;

    /**
     * No Swing component other than the progress panel is built here; the progress panel exists
     * early because createCenterPanel adds it and startSearch drives it. A missing stored key
     * reads back as an empty string, so hasApiKey stays false until the dialog saves one.
     */
    public SEMRushKeywords(Project project, KeywordAPIResearchTool researchTool) {
        this.project = project;
        this.researchTool = researchTool;

        progressPanel = new ProgressPanel();

        queries = this.project.GetQueries(null);

        apiKey = Application.GetStorage().getString(API_KEY_PREF, "");
        getAllResults = Application.GetStorage().getBoolean(GET_ALL_RESULTS_PREF, getAllResults);
        depth = Application.GetStorage().getInt(DEPTH_PREF, depth);
    }

    /* UI building */
    @Override
    public JPanel getPanel() {
        // The panel is built only on the first call and the same instance is returned afterwards,
        // so the listeners and models below are created once per provider.
        if (mainPanel == null) {
            mainPanel = new JPanel(new BorderLayout(3, 3));
            // Must run before the other builders: the mode and type listeners created in
            // createTopPanel call resultsModel, and createCenterPanel wraps resultsTable in a
            // scroll pane.
            createTables();
            mainPanel.add(createTopPanel(), BorderLayout.NORTH);
            mainPanel.add(createCenterPanel(), BorderLayout.CENTER);
            mainPanel.add(createBottomPanel(), BorderLayout.SOUTH);

            // Runs last because selecting mode 0 reaches typeCombo, built in createTopPanel, and
            // priorityDropDown, built in createCenterPanel.
            resetState();
        }

        return mainPanel;
    }

    /**
     * Creates both models, comparators and tables and wires their renderers and listeners.
     * Renderers are chosen by the class getColumnClass reports: Number columns go to
     * NumberRenderer, the ArrayList trend column to TrendRenderer, and the Boolean check column
     * keeps JTable's default check box renderer.
     */
    private void createTables() {
        resultsModel = new SEMRushTableModel();
        selectedModel = new SelectedKeywordsTableModel();

        resultsComparator = new ResultsComparator();
        selectedComparator = new SelectedKeywordsComparator();

        resultsTable = new JTable(resultsModel);

        selectedTable = new JTable(selectedModel);

        // Each table gets its own popup: check and uncheck commands for the results, removal for
        // the collected list.
        resultsTable.addMouseListener(new ResultsPopupListener());
        selectedTable.addMouseListener(new SelectedPopupListener());

        // set up table rendering
        NumberRenderer numberRenderer = new NumberRenderer();
        TrendRenderer trendRenderer = new TrendRenderer();

        resultsTable.setDefaultRenderer(Number.class, numberRenderer);
        resultsTable.setDefaultRenderer(ArrayList.class, trendRenderer);

        selectedTable.setDefaultRenderer(Number.class, numberRenderer);
        selectedTable.setDefaultRenderer(ArrayList.class, trendRenderer);

        resultsTable.setIntercellSpacing(new Dimension(0, 1));
        selectedTable.setIntercellSpacing(new Dimension(0, 1));

        // header renderers
        resultsTable.getTableHeader().setDefaultRenderer(new HeaderRenderer(resultsComparator));
        selectedTable.getTableHeader().setDefaultRenderer(new HeaderRenderer(selectedComparator));

        // header sort mouse listener
        resultsTable.getTableHeader().addMouseListener(new HeaderSortListener(resultsComparator));
        selectedTable.getTableHeader().addMouseListener(new HeaderSortListener(selectedComparator));

        UserInterface.setupTable(resultsTable);
        UserInterface.setupTable(selectedTable);

        resultsTable.setShowVerticalLines(false);
        selectedTable.setShowVerticalLines(false);

        // add mouse listener to enable individual row selection
        resultsTable.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                if (e.getButton() != MouseEvent.BUTTON1) {
                    return;
                }

                if (resultsTable.columnAtPoint(e.getPoint()) != 0) {
                    return;
                }

                int row = resultsTable.rowAtPoint(e.getPoint());
                if (row == -1) {
                    return;
                }

                // AbstractTableModel reports every cell as not editable by default and the model
                // does not override that, so the check state is flipped here on the ResultRow and
                // the table repainted to show it.
                ResultRow r = (ResultRow) resultsModel.GetData().get(row);
                r.setSelected(!r.getSelected());
                resultsTable.repaint();
            }
        });

    }

    /**
     * Lays out the mode combo on the left, the query field in the center and the type combo,
     * country combo and search button on the right.
     */
    private JPanel createTopPanel() {
        JPanel panel = new JPanel(new BorderLayout(3, 3));

        modeCombo = new JCombo();
        // Shows the label for each Integer mode code; a null value, as when nothing is selected,
        // is drawn with the default text.
        modeCombo.setRenderer(new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
                    boolean cellHasFocus) {
                super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

                if (value == null) {
                    return this;
                }

                Integer i = (Integer) value;

                setText(modeLabels[i]);
                return this;
            }
        });

        // Items are the Integer codes rather than label text, so the listener and fetchPage
        // compare plain numbers.
        modeCombo.addItem(0);
        modeCombo.addItem(1);
        modeCombo.addItem(2);

        modeCombo.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                Integer selectedMode = (Integer) modeCombo.getSelectedItem();

                if (selectedMode == null) {
                    return;
                }

                // Repeated action events for the mode already in effect do nothing. currentMode
                // starts at -1, so the first selection of mode 0 made by resetState always goes
                // through the switch.
                if (selectedMode.intValue() == currentMode) {
                    return;
                }

                currentMode = selectedMode.intValue();

                // Mode 0 (domain) offers organic and AdWords types with the URL column shown; mode
                // 1 (keyword) offers related and phrase-match types with the keyword-info layout;
                // mode 2 (URL) offers organic and AdWords without the URL column. Mode 1 leaves
                // the URL flag as it was; it has no effect there because getColumnCount and
                // getValueAt test the keyword-info flag first.
                switch (selectedMode.intValue()) {
                case 0:
                    typeCombo.removeAllItems();
                    typeCombo.addItem(typeLabels[0]);
                    typeCombo.addItem(typeLabels[1]);
                    // SetModelWithUrl only stores the flag; the columns are rebuilt by the type
                    // listener, which calls RedrawTableStructure whenever it runs.
                    resultsModel.SetModelWithUrl(true);
                    resultsModel.SetKeywordInfoModel(false);

                    break;
                case 1:
                    typeCombo.removeAllItems();
                    typeCombo.addItem(typeLabels[2]);
                    typeCombo.addItem(typeLabels[3]);
                    resultsModel.SetKeywordInfoModel(true);
                    break;
                case 2:
                    typeCombo.removeAllItems();
                    typeCombo.addItem(typeLabels[0]);
                    typeCombo.addItem(typeLabels[1]);
                    resultsModel.SetModelWithUrl(false);
                    resultsModel.SetKeywordInfoModel(false);
                    break;
                default:
                    break;
                }

                // Selecting the first type hands over to the type listener, which sets the related
                // flag, rebuilds the columns and refreshes the priority menu for the new mode.
                typeCombo.setSelectedIndex(0);
            }
        });

        panel.add(modeCombo, BorderLayout.WEST);

        queryField = new JTextField();
        // Enter in the field goes through doClick, which acts through the button's model, so Enter
        // does nothing while the search button is disabled during a search.
        queryField.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                suggestButton.doClick();
            }
        });

        panel.add(queryField, BorderLayout.CENTER);

        JPanel eastPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 2, 0));

        typeCombo = new JCombo();
        // Index 0 marks the related variant. Only the keyword layout uses that flag for its
        // columns, but the redraw below runs for every type change. RedrawTableStructure clears
        // the rows, so switching type discards the results on screen, and the priority menu is
        // rebuilt because its entries depend on the layout and the related flag.
        typeCombo.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {

                // pentru related vs. this
                if (typeCombo.getSelectedIndex() == 0) {
                    resultsModel.SetRelatedInfo(true);
                } else {
                    resultsModel.SetRelatedInfo(false);
                }

                resultsModel.RedrawTableStructure();
                refreshPriorityMenu();
            }
        });

        eastPanel.add(typeCombo);

        // createCountryCombo assigns countryCombo itself as well as returning it, so the
        // assignment here stores the same object.
        countryCombo = createCountryCombo();
        eastPanel.add(countryCombo);

        suggestButton = new JButton(UserInterface.GetSimpleResource("get.suggestions"));
        suggestButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                startSearch();
            }
        });
        eastPanel.add(suggestButton);

        panel.add(eastPanel, BorderLayout.EAST);

        return panel;
    }

    /**
     * Items are Integer positions; the renderer shows the GOOGLE_DOMAINS entry at that position,
     * and fetchPage turns the selected position into the COUNTRY_CODES entry at the same position,
     * so both arrays are read with one index.
     */
    private JCombo createCountryCombo() {
        countryCombo = new JCombo();

        for (int i = 0; i < SemrushClient.COUNTRY_CODES.length; i++) {
            countryCombo.addItem(i);
        }

        countryCombo.setRenderer(new DefaultListCellRenderer() {

            @Override
            public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
                    boolean cellHasFocus) {
                super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

                if (value == null) {
                    return this;
                }

                Integer i = (Integer) value;
                setText(SemrushClient.GOOGLE_DOMAINS[i.intValue()]);
                return this;
            }
        });

        return countryCombo;
    }

    /**
     * Splits the space into two equal rows: suggested results with their toolbar, priority menu
     * and progress panel on top, and the collected keywords with their add button below.
     */
    private JPanel createCenterPanel() {
        JPanel panel = new JPanel(new GridLayout(2, 1, 5, 5));

        /* phrase table */
        JPanel suggestedPanel = new JPanel(new BorderLayout());
        suggestedPanel.setBorder(BorderFactory.createTitledBorder(UserInterface.GetSimpleResource("suggested.keywords")));

        selectToolBar = new JToolBar();
        selectToolBar.setFloatable(false);
        selectToolBar.removeAll();
        selectToolBar.add(new SelectAll());
        selectToolBar.add(new DeSelectAll());

        /* label & combo for selecting priority */
        JPanel tmpPanel = new JPanel(new BorderLayout());
        tmpPanel.add(selectToolBar, BorderLayout.WEST);
        JPanel priorityPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
        // Options are matched by label text against the column name arrays, in the order of the
        // tests below. In the keyword layout refreshPriorityMenu lists the CPC and results labels
        // taken from mKeywordResultColumnNames, so those picks reach the PRIORITY_FROM_CPC and
        // PRIORITY_FROM_RESULTS branches, which setPriorityFrom also maps for that layout.
        priorityDropDown = new DropDown(UserInterface.GetSimpleResource("set.priority.from"), new ImageIcon(ClassLoader
                .getSystemResource("com/evdevel/ui/images/filter.png")), 15);
        priorityDropDown.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                String option = priorityDropDown.getSelectedItem().toString();
                if (option.equals(resultsModel.mKeywordResultColumnNames[2])) {
                    setPriorityFrom(PRIORITY_FROM_AVERAGE_VOLUME);
                } else if (option.equals(resultsModel.mKeywordResultColumnNames[3])) {
                    setPriorityFrom(PRIORITY_FROM_CPC);
                } else if (option.equals(resultsModel.mKeywordResultColumnNames[5])) {
                    setPriorityFrom(PRIORITY_FROM_TRAFFIC_PERCENT);
                } else if (option.equals(resultsModel.mKeywordResultColumnNames[6])) {
                    setPriorityFrom(PRIORITY_FROM_COSTS_PERCENT);
                } else if (option.equals(resultsModel.mKeywordResultColumnNames[7])) {
                    setPriorityFrom(PRIORITY_FROM_RESULTS);
                } else if (option.equals(resultsModel.mKeywordInfoColumnNames[3])) {
                    setPriorityFrom(PRIORITY_FROM_COMPETITION);
                } else if (option.equals(resultsModel.mKeywordInfoColumnNames[4])) {
                    setPriorityFrom(PRIORITY_FROM_REQUESTS);
                } else if (option.equals(resultsModel.mKeywordInfoColumnNames[6])) {
                    setPriorityFrom(PRIORITY_FROM_CURRENT_VOLUME);
                }
            }
        });
        priorityPanel.add(new JLabel(UserInterface.GetSimpleResource("set.priority.from") + ":"));
        priorityPanel.add(priorityDropDown);
        tmpPanel.add(priorityPanel, BorderLayout.EAST);
        suggestedPanel.add(tmpPanel, BorderLayout.NORTH);
        // The progress panel sits under the results table and stays hidden until
        // ProgressPanel.Start shows it.
        suggestedPanel.add(new CustomScrollPane(resultsTable), BorderLayout.CENTER);
        suggestedPanel.add(progressPanel, BorderLayout.SOUTH);

        /* list of selected keywords */
        JPanel collectedPanel = new JPanel(new BorderLayout());
        collectedPanel.setBorder(BorderFactory.createTitledBorder(UserInterface.GetSimpleResource("collected.keywords")));
        collectedPanel.add(new CustomScrollPane(selectedTable), BorderLayout.CENTER);

        // Moves checked result rows into the collected table; the same action is also offered in
        // the results popup menu.
        JPanel addPanel = new JPanel(new FlowLayout());
        addToSelectedButton = new JButton(new AddToSelected());
        addPanel.add(addToSelectedButton);

        JPanel southPanel = new JPanel(new BorderLayout());
        southPanel.add(collectedPanel, BorderLayout.CENTER);
        southPanel.add(addPanel, BorderLayout.NORTH);

        panel.add(suggestedPanel);
        panel.add(southPanel);
        return panel;
    }

    /**
     * Holds the configuration, add and cancel buttons; add and cancel both close the research tool
     * window.
     */
    private JPanel createBottomPanel() {
        JPanel panel = new JPanel(new FlowLayout());

        addButton = new JButton(UserInterface.GetSimpleResource("kw.suggest.add"));
        addButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                // The window is closed before the queries are added; addSelectedQueries reads only
                // the collected model and the project, not the window.
                researchTool.Close();
                addSelectedQueries();
            }
        });

        closeButton = new JButton(UserInterface.cancelLabel);
        closeButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                researchTool.Close();
            }
        });

        configureButton = new JButton(UserInterface.GetSimpleResource("configure"));
        configureButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                showConfigDialog();
            }
        });

        panel.add(configureButton);
        panel.add(Box.createHorizontalStrut(20));
        panel.add(addButton);
        panel.add(closeButton);

        return panel;
    }

    /**
     * Builds a dialog owned by the research tool for the API key, the get-all flag and the result
     * count, and lays it out around a link to the API page.
     */
    private void showConfigDialog() {
        final EscapeDialog dialog = new EscapeDialog(researchTool, UserInterface.GetSimpleResource("semrush.api.config"),
                true);
        JPanel p = (JPanel) dialog.getContentPane();
        p.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        p.setLayout(new BorderLayout(3, 3));

        JPanel panel = new JPanel(new BorderLayout(0, 0));

        JPanel fieldsPanel = new JPanel(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.insets = new Insets(2, 2, 2, 2);

        JLabel l = new JLabel(UserInterface.GetSimpleResource("semrush.api.key"));
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.anchor = GridBagConstraints.EAST;
        fieldsPanel.add(l, gbc);

        final JTextField keyField = new JTextField();
        keyField.setText(apiKey);
        gbc.gridx++;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weightx = 1.0;
        fieldsPanel.add(keyField, gbc);

        // get all results checkbox
        JLabel resultsLabel = new JLabel(UserInterface.GetSimpleResource("semrush.results.number"));
        // Starts from the current depth and is editable only while all results are not requested,
        // since depth is ignored otherwise.
        final NumberTextField resultsCountField = new NumberTextField(20, Integer.MAX_VALUE - 1, true, true);
        resultsCountField.setText(String.valueOf(depth));
        resultsCountField.setEnabled(!getAllResults);

        final JCheckBox getAllCheck = new JCheckBox(UserInterface.GetSimpleResource("semrush.get.all.results"));
        getAllCheck.setSelected(getAllResults);
        // Toggling updates getAllResults at once and enables the count field only when not all
        // results are wanted; the key and depth are applied by the OK handler.
        getAllCheck.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                resultsCountField.setEnabled(!getAllCheck.isSelected());
                getAllResults = getAllCheck.isSelected();
            }
        });

        gbc.fill = GridBagConstraints.NONE;
        gbc.gridx = 0;
        gbc.gridy = 1;
        gbc.anchor = GridBagConstraints.WEST;
        gbc.weightx = 0.0;
        fieldsPanel.add(getAllCheck, gbc);

        gbc.gridy += 1;
        gbc.anchor = GridBagConstraints.EAST;
        fieldsPanel.add(resultsLabel, gbc);

        gbc.gridx++;
        gbc.weightx = 1.0;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.anchor = GridBagConstraints.WEST;
        fieldsPanel.add(resultsCountField, gbc);

        panel.add(fieldsPanel, BorderLayout.CENTER);

        JLabel semrushWebsite = new JLabel(UserInterface.GetSimpleResource("semrush.site"));
        semrushWebsite.setForeground(ThemeColors.darkBlue);
        semrushWebsite.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        semrushWebsite.addMouseListener(new MouseAdapter() {

            @Override
            public void mouseClicked(MouseEvent e) {
                if (e.getButton() != MouseEvent.BUTTON1) {
                    return;
                }

                UrlOpener.openUrlWithOptions(API_URL, false, true);
            }

        });

        JPanel sitePanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 0));
        sitePanel.add(semrushWebsite);
        panel.add(sitePanel, BorderLayout.SOUTH);

        p.add(panel, BorderLayout.CENTER);

        JButton ok = new JButton(UserInterface.okLabel);
        JButton cancel = new JButton(UserInterface.cancelLabel);

        ok.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                // A blank key, after trimming, shows a warning and keeps the dialog open so
                // nothing is stored.
                String key = keyField.getText().trim();
                if (key.length() == 0) {
                    JOptionPane.showMessageDialog(researchTool,
                            UserInterface.GetSimpleResource("semrush.api.key.empty"),
                            UserInterface.GetSimpleResource("warning"), JOptionPane.WARNING_MESSAGE);

                    return;
                }

                // store api key
                Application.GetStorage().putString(API_KEY_PREF, key);
                Application.GetStorage().putBoolean(GET_ALL_RESULTS_PREF, getAllResults);
                // The depth is parsed from the field text and written to both the field and
                // storage before the storage is saved.
                depth = Integer.parseInt(resultsCountField.getText());
                Application.GetStorage().putInt(DEPTH_PREF, depth);
                Application.GetStorage().save();

                // The in-memory key is replaced only after storage has been written, and the
                // dialog is then hidden.
                apiKey = key;
                dialog.setVisible(false);
            }
        });

        cancel.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                dialog.setVisible(false);
            }
        });

        JPanel buttonsPanel = new JPanel(new FlowLayout());
        buttonsPanel.add(ok);
        buttonsPanel.add(cancel);

        p.add(buttonsPanel, BorderLayout.SOUTH);
        dialog.pack();
        dialog.setLocationRelativeTo(researchTool);
        dialog.setVisible(true);
    }

    /* KeywordResearchProvider methods */

    @Override
    public String getTitle() {
        return UserInterface.GetSimpleResource("semrush.keys");
    }

    /**
     * True after a search has started since the panel was built, even if the search returned
     * nothing.
     */
    @Override
    public boolean hasUnsavedChanges() {
        return searched;
    }

    /* action methods */

    private void startSearch() {

        // Checks the query against the current layout, then clears the table, shows progress,
        // disables the controls and starts a worker Task that fetches all pages and posts them
        // back to the event thread.
        if (!hasApiKey()) {
            // warn about the missing api key
            showApiError(null);
        }

        // An empty query ends the method with no state change; searched stays as it was and no
        // task starts.
        String query = queryField.getText().trim();
        if (query.length() == 0) {
            return;
        }

        // The keyword layout sends the text as typed. The URL layout (no URL column) needs a full
        // URL, while the domain layout (URL column shown) needs a bare host name.
        if (!resultsModel.IsKeywordInfoModel()) {
            if (!resultsModel.IsModelWithUrl()) {
                if (!query.matches("\\w+://.++")) {
                    queryField.setText("http://" + query);
                    query = queryField.getText();
                }

                UrlParser parsed = null;
                try {
                    parsed = new UrlParser(query);
                    String protocol = parsed.getScheme();
                    // An ftp scheme is turned into an exception so it takes the same path as an
                    // unparsable URL and shows the invalid URL message.
                    if (protocol.equalsIgnoreCase("ftp")) {
                        throw new MalformedURLException();
                    }
                } catch (Exception e) {
                    String msg = UserInterface.GetSimpleResource("invalid.url");
                    String invalidHost = UserInterface.GetSimpleResource("pref.warning.badurl");

                    JOptionPane.showMessageDialog(mainPanel, msg, invalidHost, JOptionPane.ERROR_MESSAGE);
                    return;
                }
            } else {
                // normalizeDomain strips the scheme and checks the host shape; the stripped value
                // is written back to the field because fetchPage reads the query from there.
                query = normalizeDomain(query);
                if (query == null) {
                    String message = UserInterface.GetSimpleResource("invalid.domain.text");
                    String title = UserInterface.GetSimpleResource("invalid.domain");
                    JOptionPane.showMessageDialog(mainPanel, message, title, JOptionPane.ERROR_MESSAGE);
                    return;
                }

                queryField.setText(query);
            }
        }

        // RedrawTableStructure empties the table before the request, and Start shows the progress
        // panel and disables the input controls until Stop.
        searched = true;
        resultsModel.RedrawTableStructure();
        progressPanel.Start();
        // searchTask is assigned before start is called, so the worker already finds itself
        // current on its first check.
        searchTask = new Task() {

            @Override
            public void run() {
                ArrayList data = null;
                try {
                    // A worker that has already been replaced skips the request entirely and goes
                    // straight to the finally block.
                    if (isCurrentTask(Thread.currentThread())) {
                        try {
                            data = fetchAll();
                        } catch (final BadAPIKeyException e) {
                            SwingUtilities.invokeLater(new Runnable() {
                                public void run() {
                                    showApiError(e);
                                }
                            });
                        } catch (Exception e) {
                            Application.log(
                                    Level.WARNING,
                                    LocalizedStrings.getString(Application.getResourceBundle(),
                                            "semrush.unknown.error"));
                        }
                    }
                } finally {
                    // The finally block runs whether the fetch succeeded, failed or was skipped;
                    // null becomes an empty list so the table is cleared and the progress panel
                    // closes in every case.
                    if (data == null) {
                        data = new ArrayList();
                    }

                    // sort new results
                    Collections.sort(data, resultsComparator);

                    // The results are shown on the event thread, which also starts searches and
                    // paints the table.
                    final ArrayList results = data;
                    final Thread worker = Thread.currentThread();
                    // The worker thread is captured beforehand because inside the Runnable
                    // Thread.currentThread() would be the event thread. Rows are shown only if
                    // this worker is still the stored task.
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            if (isCurrentTask(worker)) {
                                resultsModel.SetData(results);
                                resultsModel.fireTableDataChanged();
                                resultsTable.repaint();

                                // Stop re-enables the controls, and clearing searchTask makes any
                                // later isCurrentTask check return false.
                                progressPanel.Stop();
                                searchTask = null;
                            }
                        }
                    });
                }
            }
        };

        searchTask.start();
    }

    /**
     * A null or empty key counts as missing.
     */
    private boolean hasApiKey() {
        if (apiKey == null || apiKey.equals("")) {
            return false;
        }
        return true;
    }

    /**
     * startSearch calls this with null when no key is stored, and the worker with the
     * BadAPIKeyException; only a real cause is logged.
     */
    private void showApiError(Throwable cause) {
        if (cause != null) {
            Application.log(Level.INFO, "Error occured while accessing SEMRush API", cause);
        }

        JOptionPane.showMessageDialog(researchTool, UserInterface.GetSimpleResource("semrush.conf.invalid"),
                UserInterface.GetSimpleResource("warning"), JOptionPane.WARNING_MESSAGE);
    }

    private String normalizeDomain(String domain) {
        String domainOnly = null;

        UrlParser parser = null;
        try {
            parser = new UrlParser(domain);
        } catch (Exception e) {
            // append 'http://'
            domain = "http://" + domain;
            try {
                parser = new UrlParser(domain);
            } catch (Exception ignored) {
                return null;
            }
        }

        domainOnly = domain.replaceFirst(parser.getScheme() + "\\://", "");

        // sanity check
        if (domainOnly.matches("[^:/.]*?\\.[^:/]+?/?")) {
            return domainOnly;
        } else {
            return null;
        }
    }

    /**
     * Compares the stored task with the given thread through equals; false once searchTask has
     * been cleared or replaced by a newer search.
     */
    private boolean isCurrentTask(Thread thread) {
        if (searchTask == null) {
            return false;
        }

        return searchTask.equals(thread);
    }

    /**
     * Requests pages of PAGE_SIZE rows until a page is empty or, when not getting all results, the
     * end index reaches depth, then trims to depth. With depth 250: rows 0-100 and 100-200 are
     * fetched since 100 and 200 are below 250, then 200-300 ends the loop because 300 is not below
     * 250, and 300 rows are cut back to 250.
     */
    private ArrayList fetchAll() throws Exception {
        ArrayList data = new ArrayList();

        int pageNumber = 0;

        while (true) {
            // pageNumber is the end index of the page being requested; the begin index is one
            // PAGE_SIZE less.
            pageNumber += PAGE_SIZE;
            ArrayList newPage = fetchPage(pageNumber - PAGE_SIZE, pageNumber);

            data.addAll(newPage);

            // Another round follows only when this page had rows; an empty page always ends the
            // loop, even with getAllResults set.
            if (getAllResults || pageNumber < depth) {
                if (newPage.size() > 0) {
                    continue;
                }
            }

            break;
        }

        // Removing the tail through subList changes the list in place, leaving exactly depth rows.
        if (data.size() > depth && !getAllResults) {
            data.subList(depth, data.size()).clear();
        }

        return data;
    }

    /**
     * Reads the mode, type, country and query text from the controls at call time and calls the
     * matching SemrushClient method: organic or AdWords keywords for a domain, related or
     * phrase-match keywords for a keyword, organic or AdWords data for a URL.
     */
    private ArrayList fetchPage(int beginIndex, int endIndex) throws Exception {
        ArrayList list = null;

        int mode = modeCombo.getSelectedIndex();
        int type = typeCombo.getSelectedIndex();

        // The country combo's position selects the country code sent with the request.
        String domainCode = SemrushClient.COUNTRY_CODES[countryCombo.getSelectedIndex()];

        switch (mode) {

        case 0: // domain
            if (type == 0) {
                list = SemrushClient.getOrganicKeywords(queryField.getText().trim(), endIndex, beginIndex, domainCode,
                        null, apiKey);
            } else {
                list = SemrushClient.getAdwordsKeywords(queryField.getText().trim(), endIndex, beginIndex, domainCode,
                        null, apiKey);
            }
            break;
        case 1: // kw
            if (type == 0) {
                list = SemrushClient.getPhraseRelatedKeywords(queryField.getText().trim(), endIndex, beginIndex,
                        domainCode, null, apiKey);
            } else {
                list = SemrushClient.getPhraseThisKeywords(queryField.getText().trim(), endIndex, beginIndex,
                        domainCode, null, apiKey);
            }
            break;
        case 2: // url
            if (type == 0) {
                list = SemrushClient.getUrlOrganic(queryField.getText().trim(), endIndex, beginIndex, domainCode, null,
                        apiKey);
            } else {
                list = SemrushClient.getUrlAdwords(queryField.getText().trim(), endIndex, beginIndex, domainCode, null,
                        apiKey);
            }
            break;
        default:
            return null;
        }

        // Each raw entry is wrapped in an unchecked ResultRow with priority 0; a null or empty
        // list gives an empty result, which ends the paging loop in fetchAll.
        ArrayList result = new ArrayList();

        if (list != null && list.size() > 0) {
            for (int i = 0; i < list.size(); i++) {
                result.add(new ResultRow(list.get(i)));
            }
        }

        return result;
    }

    /**
     * Copies each checked result row into the collected list unless a collected keyword with the
     * same text is already there.
     */
    private void addSelectedToList() {
        boolean toAdd = false;
        for (int i = 0; i < resultsModel.getRowCount(); i++) {
            ResultRow ruw = (ResultRow) resultsModel.GetData().get(i);
            if (ruw.getSelected()) {
                boolean already = false;

                // Column 1 holds the keyword in every layout, so this text works for both
                // PhraseEntry and PhraseStats rows.
                String keyword = resultsModel.getValueAt(i, 1).toString();

                // Daca lista suggestedKewords deja existe
                if (selectedModel.mData != null && selectedModel.mData.size() > 0) {
                    // Parcurg lista
                    for (int j = 0; j < selectedModel.mData.size(); j++) {
                        // Matching uses exact, case-sensitive text; "Shoes" and "shoes" are both
                        // kept.
                        if (((SelectedKeyword) selectedModel.mData.get(j)).keyword.equals(keyword)) {
                            already = true;
                        }
                    }
                }

                if (!already) {
                    // The priority is copied when the row is added, so choosing another priority
                    // column later does not change keywords already collected.
                    Integer priority = ruw.getPriority();
                    SelectedKeyword speq = new SelectedKeyword(keyword, priority);
                    selectedModel.mData.add(speq);
                    toAdd = true;
                }
            }
        }
        // The table is notified only when at least one keyword was added.
        if (toAdd) {
            selectedModel.fireTableDataChanged();
        }
    }

    /**
     * True when the query's id is among the ids GetSecondaryKeys(0) returns; false when no query
     * set or no id collection is available.
     */
    private boolean isInPrimarySet(String query) {
        if (queries == null) {
            return false;
        }

        Collection qIds = queries.GetSecondaryKeys(0);
        Integer queryId = queries.GetQueryID(query);
        if (qIds == null) {
            return false;
        }

        return qIds.contains(queryId);
    }

    /**
     * Same check as isInPrimarySet against the ids returned by GetSecondaryKeys(1).
     */
    private boolean isInSecondarySet(String query) {
        if (queries == null) {
            return false;
        }

        Collection qIds = queries.GetSecondaryKeys(1);
        Integer queryId = queries.GetQueryID(query);
        if (qIds == null) {
            return false;
        }

        return qIds.contains(queryId);
    }

    /**
     * Turns each collected keyword not found by isInSecondarySet or isInPrimarySet into a Query
     * carrying its priority, wraps it in a ProjectComponent and passes the batch to the project.
     */
    private void addSelectedQueries() {
        ArrayList createdQueries = new ArrayList();
        for (SelectedKeyword keyword : (Vector<SelectedKeyword>) selectedModel.mData) {
            if (isInSecondarySet(keyword.keyword) || isInPrimarySet(keyword.keyword)) {
                continue;
            }

            Query q = new Query(keyword.keyword);
            q.SetPriority(keyword.priority.intValue());

            ProjectComponent pc = new ProjectComponent(keyword.keyword, 3);
            pc.value = q;

            createdQueries.add(pc);
        }

        // With nothing new to add, the project is left untouched.
        if (createdQueries.size() > 0) {
            project.ResetUpdateTodayStatus();
            project.UpdateQueries(createdQueries);

            // Gathering starts only when the stored flag is false, which is also the default when
            // it was never set.
            if (!AbstractApplication.GetApplicationStorage().getBoolean("sekeyshowupdatedialog", false)) {
                project.StartGatheringSEKeyChanged();
            }
        }
    }

    /**
     * Called with false by ProgressPanel.Start and with true by Stop, so the inputs stay disabled
     * for the length of a search.
     */
    private void setControlsEnabled(boolean b) {
        suggestButton.setEnabled(b);
        addButton.setEnabled(b);

        selectedTable.setEnabled(b);
        queryField.setEnabled(b);
        modeCombo.setEnabled(b);
        typeCombo.setEnabled(b);
        addToSelectedButton.setEnabled(b);
        countryCombo.setEnabled(b);
    }

    /**
     * Checks or unchecks every result row, not just the highlighted ones, then repaints.
     */
    private void setAllSelected(boolean selected) {
        ArrayList data = resultsModel.GetData();
        for (ResultRow r : (ArrayList<ResultRow>) data) {
            r.setSelected(selected);
        }

        resultsTable.repaint();
    }

    /**
     * Turns a priority code into a column index of the current layout and hands it to
     * SetProrityColumn. A code the layout does not handle leaves the index at -1, for which
     * getValueAt returns an empty string, so every row then gets priority 0.
     */
    private void setPriorityFrom(int fieldName) {
        /* get column from what priority is calculating */
        int field = -1;
        if (!resultsModel.IsKeywordInfoModel()) {
            switch (fieldName) {
            case PRIORITY_FROM_AVERAGE_VOLUME:
                field = 3;
                break;
            case PRIORITY_FROM_CPC:
                field = 4;
                break;
            }

            // With the URL column shown the traffic, costs and results codes map one column
            // further right than without it, e.g. results is column 7 without and column 8 with
            // the URL column.
            if (!resultsModel.IsModelWithUrl()) {
                switch (fieldName) {
                case PRIORITY_FROM_TRAFFIC_PERCENT:
                    field = 5;
                    break;
                case PRIORITY_FROM_COSTS_PERCENT:
                    field = 6;
                    break;
                case PRIORITY_FROM_RESULTS:
                    field = 7;
                    break;
                }
            } else {
                switch (fieldName) {
                case PRIORITY_FROM_TRAFFIC_PERCENT:
                    field = 6;
                    break;
                case PRIORITY_FROM_COSTS_PERCENT:
                    field = 7;
                    break;
                case PRIORITY_FROM_RESULTS:
                    field = 8;
                    break;
                }
            }
        } else {
            switch (fieldName) {
            case PRIORITY_FROM_CPC:
                field = 2;
                break;
            case PRIORITY_FROM_RESULTS:
                field = 3;
                break;
            case PRIORITY_FROM_COMPETITION:
                field = 4;
                break;
            case PRIORITY_FROM_REQUESTS:
                field = 5;
                break;
            case PRIORITY_FROM_CURRENT_VOLUME:
                field = 7;
                break;
            }
        }
        resultsModel.SetProrityColumn(field);
    }

    /**
     * Called once when the panel is built; selecting mode 0 sets the layout through the mode
     * listener before the priority menu is filled.
     */
    private void resetState() {
        searched = false;

        modeCombo.setSelectedIndex(0);
        refreshPriorityMenu();
    }

    /**
     * Rebuilds the dropdown for the current layout: the result layouts list five entries (average
     * volume, CPC, traffic percent, costs percent, results); the keyword layout lists CPC,
     * results, competition and requests, plus current volume only for the related type.
     */
    private void refreshPriorityMenu() {
        priorityDropDown.removeAllItems();
        if (!resultsModel.IsKeywordInfoModel()) {
            priorityDropDown.addItem(resultsModel.mKeywordResultColumnNames[2]);
        }

        priorityDropDown.addItem(resultsModel.mKeywordResultColumnNames[3]);

        if (!resultsModel.IsKeywordInfoModel()) {
            priorityDropDown.addItem(resultsModel.mKeywordResultColumnNames[5]);
            priorityDropDown.addItem(resultsModel.mKeywordResultColumnNames[6]);
        }

        priorityDropDown.addItem(resultsModel.mKeywordResultColumnNames[7]);

        if (resultsModel.IsKeywordInfoModel()) {
            priorityDropDown.addItem(resultsModel.mKeywordInfoColumnNames[3]);
            priorityDropDown.addItem(resultsModel.mKeywordInfoColumnNames[4]);

            if (resultsModel.IsKeywordInfoRelated()) {
                priorityDropDown.addItem(resultsModel.mKeywordInfoColumnNames[6]);
            }
        }
    }

    /**
     * Sets the check box of every highlighted row. fireTableDataChanged clears the table's
     * selection, so the highlighted rows are selected again afterwards.
     */
    private void setSelectedRowsChecked(boolean value) {
        int[] rows = resultsTable.getSelectedRows();
        if (rows == null || rows.length == 0) {
            return;
        }

        if (resultsModel.IsKeywordInfoModel()) {
            for (int i = 0; i < rows.length; i++) {
                ((ResultRow) resultsModel.GetData().get(rows[i])).setSelected(value);
            }

        } else {
            for (int i = 0; i < rows.length; i++) {
                ((ResultRow) resultsModel.GetData().get(rows[i])).setSelected(value);
            }
        }
        resultsModel.fireTableDataChanged();
        for (int i = 0; i < rows.length; i++) {
            resultsTable.getSelectionModel().addSelectionInterval(rows[i], rows[i]);
        }
    }

    /**
     * Serves the results table in one of four layouts chosen by its flags: domain with URL column
     * (10 columns), URL without it (9), keyword related (9) and keyword phrase-match (8). Rows are
     * ResultRow objects whose data is a PhraseEntry in the first two layouts and a PhraseStats in
     * the keyword layouts.
     */
    private class SEMRushTableModel extends AbstractTableModel {
        private ArrayList mData = new ArrayList();
        /**
         * Column index read by SetProrityColumn for every row; -1 when the chosen code has no
         * column in the current layout.
         */
        private int mPriorityColumn;
        private boolean mIsKeywordInfoModel = false;
        /**
         * True for the related keyword type; only the keyword layout uses it, adding the current
         * volume column.
         */
        private boolean mIsKeywordInfoModelRelated = true;
        private boolean mIsModelWithURL = false;
        /**
         * Both name arrays are also read by the outer class to fill and match the priority
         * dropdown, so their order has to stay in step with setPriorityFrom and
         * refreshPriorityMenu.
         */
        private final String[] mKeywordResultColumnNames = {
                UserInterface.GetSimpleResource("query.title"),
                UserInterface.GetSimpleResource("cr.pos"),
                UserInterface.GetSimpleResource("average.volume"),
                UserInterface.GetSimpleResource("cpc"),
                UserInterface.GetSimpleResource("kw.analysis.url"),
                UserInterface.GetSimpleResource("traffic.percent"),
                UserInterface.GetSimpleResource("costs.percent"),
                UserInterface.GetSimpleResource("nr.results") };

        private final String[] mKeywordInfoColumnNames = {
                UserInterface.GetSimpleResource("query.title"),
                UserInterface.GetSimpleResource("cpc"),
                UserInterface.GetSimpleResource("nr.results"),
                UserInterface.GetSimpleResource("report.competition.title"),
                UserInterface.GetSimpleResource("requests"),
                UserInterface.GetSimpleResource("trend"),
                UserInterface.GetSimpleResource("current.volume") };

        public SEMRushTableModel() {
            super();
        }

        /**
         * Redraws only when the flag actually changes and the keyword layout is active, since only
         * that layout shows a related-only column.
         */
        public void SetRelatedInfo(boolean isRelatedInfo) {
            if (mIsKeywordInfoModelRelated != isRelatedInfo) {
                mIsKeywordInfoModelRelated = isRelatedInfo;
                if (mIsKeywordInfoModel) {
                    RedrawTableStructure();
                }
            }
        }

        public void SetKeywordInfoModel(boolean value) {
            boolean changeStructure = !(mIsKeywordInfoModel ^ value);
            mIsKeywordInfoModel = value;
            if (changeStructure) {
                RedrawTableStructure();
            }
        }

        /**
         * The index of the column which will be used for priority processing.
         * 
         */
        public int GetProrityColumn() {
            return mPriorityColumn;
        }

        /**
         * Recomputes every row's priority from column n. Integer values are used as they are,
         * Float values are multiplied by 100 and truncated (0.37 gives 37), Long values are
         * divided by 1000 (45600 gives 45), and any other value or an exception leaves 0. The
         * table is refreshed once afterwards.
         */
        public void SetProrityColumn(int n) {
            mPriorityColumn = n;
            for (int row = 0; row < resultsModel.getRowCount(); row++) {
                ResultRow ruw = (ResultRow) resultsModel.GetData().get(row);
                Integer priority = 0;
                try {
                    Object fieldValue = resultsModel.getValueAt(row, resultsModel.GetProrityColumn());
                    if (fieldValue instanceof Integer) {
                        priority = ((Integer) (fieldValue)).intValue();
                    } else if (fieldValue instanceof Float) {
                        priority = (int) (((Float) fieldValue) * 100);
                    } else if (fieldValue instanceof Long) {
                        priority = (int) (((Long) fieldValue) / 1000);
                    }
                } catch (Exception e) {
                }
                ruw.setPriority(priority.intValue());
            }
            resultsModel.fireTableDataChanged();
        }

        public void SetModelWithUrl(boolean modelWithUrl) {
            mIsModelWithURL = modelWithUrl;
        }

        public boolean IsModelWithUrl() {
            return mIsModelWithURL;
        }

        /**
         * Clears the rows and rebuilds the columns for the current flags, then fixes the check
         * column at 20 pixels and widens the query column.
         */
        public void RedrawTableStructure() {
            SetData(null);
            // fireTableStructureChanged makes JTable create new columns from the model, so the
            // widths below must be set after it or they would be lost.
            fireTableStructureChanged();

            // set up column widths
            resultsTable.getTableHeader().getColumnModel().getColumn(0).setMaxWidth(20);
            resultsTable.getTableHeader().getColumnModel().getColumn(0).setMinWidth(20);

            resultsTable.getTableHeader().getColumnModel().getColumn(1).setPreferredWidth(150); // width
                                                                                                // of
                                                                                                // query

            if (!mIsKeywordInfoModel && mIsModelWithURL) {
                resultsTable.getTableHeader().getColumnModel().getColumn(5).setPreferredWidth(250); // width
                                                                                                        // of
                                                                                                        // url
            }
        }

        public boolean IsKeywordInfoModel() {
            return mIsKeywordInfoModel;
        }

        public boolean IsKeywordInfoRelated() {
            return mIsKeywordInfoModelRelated;
        }

        @Override
        public int getColumnCount() {
            // Adds 2 to the name count for the check column and the priority column. Domain: 8 + 2
            // = 10; URL without the URL column: 7 + 2 = 9; keyword related: 7 + 2 = 9;
            // phrase-match: 6 + 2 = 8.
            int cols = 0;
            if (!mIsKeywordInfoModel) {
                cols = mKeywordResultColumnNames.length;
                if (!mIsModelWithURL) {
                    cols -= 1;
                }
            } else {
                if (mIsKeywordInfoModelRelated) {
                    cols = mKeywordInfoColumnNames.length;
                } else {
                    cols = mKeywordInfoColumnNames.length - 1;
                }
            }
            // one for the checkbox column and one for priority column.
            return cols + 2;
        }

        /**
         * Null or empty input is replaced by a new empty list, so GetData never returns null.
         */
        public void SetData(ArrayList data) {
            if (data != null && data.size() > 0) {
                mData = data;
            } else {
                mData = new ArrayList();
            }
        }

        public ArrayList GetData() {
            return mData;
        }

        @Override
        public int getRowCount() {
            return (GetData() == null ? 0 : GetData().size());
        }

        @Override
        public Object getValueAt(int row, int col) {
            // Columns are read from the wrapped PhraseEntry or PhraseStats according to the
            // keyword-info flag; the priority comes from the ResultRow itself.
            ResultRow ruw = (ResultRow) GetData().get(row);

            if (!mIsKeywordInfoModel) {
                switch (col) {
                case 0:
                    return ruw.getSelected();
                case 1:
                    return ((PhraseEntry) ruw.getData()).getKeyword();
                case 2:
                    return ((PhraseEntry) ruw.getData()).getPosition();
                case 3:
                    return ((PhraseEntry) ruw.getData()).getVisits();
                case 4:
                    return ((PhraseEntry) ruw.getData()).getCompetition();
                }

                // Without the URL column, columns 5 to 8 hold CPC, traffic percent, result count
                // and priority; with it, the URL takes column 5 and the rest move one place right.
                if (!mIsModelWithURL) {
                    switch (col) {
                    case 5:
                        return ((PhraseEntry) ruw.getData()).getCpc();
                    case 6:
                        return ((PhraseEntry) ruw.getData()).getTrafficPercent();
                    case 7:
                        return ((PhraseEntry) ruw.getData()).getResultCount();
                    case 8:
                        return ruw.getPriority();
                    }
                } else {
                    switch (col) {
                    case 5:
                        return ((PhraseEntry) ruw.getData()).getUrl();
                    case 6:
                        return ((PhraseEntry) ruw.getData()).getCpc();
                    case 7:
                        return ((PhraseEntry) ruw.getData()).getTrafficPercent();
                    case 8:
                        return ((PhraseEntry) ruw.getData()).getResultCount();
                    case 9:
                        return ruw.getPriority();
                    }
                }
            } else {
                switch (col) {
                case 0:
                    return ruw.getSelected();
                case 1:
                    return ((PhraseStats) ruw.getData()).getKeyword();
                case 2:
                    return ((PhraseStats) ruw.getData()).getCpc();
                case 3:
                    return ((PhraseStats) ruw.getData()).getResults();
                case 4:
                    return ((PhraseStats) ruw.getData()).getCompetition();
                case 5:
                    return ((PhraseStats) ruw.getData()).getVolume();
                case 6:
                    return ((PhraseStats) ruw.getData()).getTrend();
                case 7:
                    // Column 7 is the current volume in the related layout; in the phrase-match
                    // layout it is the last column and shows the priority.
                    if (IsKeywordInfoRelated()) {
                        return ((PhraseStats) ruw.getData()).getAltVolume();
                    }
                    return ruw.getPriority();
                case 8:
                    return ruw.getPriority();
                }
            }
            // Columns matched by no case, including -1, give an empty string, which
            // SetProrityColumn turns into priority 0.
            return "";
        }

        @Override
        public String getColumnName(int col) {
            // The last column is always the priority column and column 0 the unlabeled check
            // column; the rest take names from the arrays with one column removed for the check
            // box.
            if (col == getColumnCount() - 1) {
                return NEW_PRIORITY_TITLE;
            }

            if (col == 0) {
                return "";
            }

            if (!mIsKeywordInfoModel) {
                if (!mIsModelWithURL) {
                    // Without the URL column, columns below 5 use the name one place to the left
                    // and later columns use the name at their own index, skipping the URL label;
                    // column 5 therefore takes name 5.
                    if (col < 5) {
                        return mKeywordResultColumnNames[col - 1];
                    }
                    return mKeywordResultColumnNames[col];
                }

                return mKeywordResultColumnNames[col - 1];
            }

            return mKeywordInfoColumnNames[col - 1];
        }

        @Override
        public Class getColumnClass(int col) {
            // Column classes pick the renderers set in createTables: Boolean for the check box,
            // Number for NumberRenderer, ArrayList for TrendRenderer.
            if (col == 0) {
                return Boolean.class;
            }

            if (!mIsKeywordInfoModel) {
                switch (col) {
                case 1:
                    return String.class;
                case 2:
                case 3:
                case 4:
                    return Number.class;
                }

                if (!mIsModelWithURL) {
                    switch (col) {
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                        return Number.class;
                    }
                } else {
                    switch (col) {
                    case 5:
                        return String.class;
                    case 6:
                    case 7:
                    case 8:
                    case 9:
                        return Number.class;
                    }
                }
            } else {
                switch (col) {
                case 1:
                    return String.class;
                case 2:
                case 3:
                case 4:
                case 5:
                case 7:
                case 8:
                    return Number.class;
                // The trend column returns a list of values and is drawn by TrendRenderer.
                case 6:
                    return ArrayList.class;
                }
            }

            return Object.class;
        }
    }

    /**
     * Holds the collected keywords as SelectedKeyword objects in a Vector that the outer class
     * reads, adds to, sorts and removes from directly.
     */
    private class SelectedKeywordsTableModel extends AbstractTableModel {
        private Vector mData = new Vector();

        private final String[] kSelectedColumnNames = { UserInterface.GetSimpleResource("query.title"),
                NEW_PRIORITY_TITLE };

        public SelectedKeywordsTableModel() {
            super();
        }

        @Override
        public int getColumnCount() {
            return kSelectedColumnNames.length;
        }

        @Override
        public String getColumnName(int col) {
            return kSelectedColumnNames[col];
        }

        @Override
        public Class getColumnClass(int col) {
            return col == 0 ? String.class : Number.class;
        }

        @Override
        public int getRowCount() {
            return mData.size();
        }

        @Override
        public Object getValueAt(int row, int col) {
            // Returns null when there are no rows.
            if (mData == null || mData.size() == 0) {
                return null;
            }

            SelectedKeyword keyword = (SelectedKeyword) mData.get(row);

            if (col == 0) {
                return keyword.keyword;
            } else {
                return keyword.priority;
            }
        }
    }

    /**
     * One result line: the raw entry from SemrushClient plus the check state and derived priority,
     * both changed only by the outer class.
     */
    private class ResultRow {
        private Boolean selected = false;
        private Object data = null;
        private Integer priority = 0;

        public ResultRow(Object phraseEntry) {
            data = phraseEntry;
        }

        public Object getData() {
            return data;
        }

        public Boolean getSelected() {
            return selected;
        }

        public void setSelected(boolean b) {
            selected = b;
        }

        public void setPriority(int n) {
            priority = n;
        }

        public Integer getPriority() {
            return priority;
        }
    }

    /**
     * A collected keyword with the priority copied when it was added; equality and hash code
     * depend only on the keyword text.
     */
    private class SelectedKeyword {
        private String keyword;
        private Integer priority;

        public SelectedKeyword(String query, int n) {
            this.keyword = query;
            this.priority = n;
        }

        @Override
        public int hashCode() {
            // code could be 1, because the equals method uses just one parameter
            return this.keyword.hashCode();
        }

        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof SelectedKeyword)) {
                return false;
            }
            String s = ((SelectedKeyword) obj).keyword;
            if (null == this.keyword) {
                return s == null;
            }
            return this.keyword.equals(s);
        }
    }

    /**
     * Compares ResultRow objects by the column chosen in the header, reading the model's flags at
     * compare time, so column numbers mean what the current layout shows. Columns with no case
     * here, such as the priority column, compare as equal, and since Collections.sort is stable
     * those rows keep their order.
     */
    private class ResultsComparator extends ColumnComparator {
        public ResultsComparator() {
            super();
            setSortColumn(1); // sort by Search Phrase
            setAscending(false); // descending
        }

        @Override
        protected int compareByColumn(Object o1, Object o2, int column, boolean ascending) {
            int result = 0;

            ResultRow row1 = (ResultRow) o1;
            ResultRow row2 = (ResultRow) o2;

            // Result layouts compare PhraseEntry fields, keyword layouts PhraseStats fields.
            if (!resultsModel.IsKeywordInfoModel()) {
                switch (column) {
                case 0: // check box
                    result = row1.getSelected().compareTo(row2.getSelected());
                    break;
                case 1: // keyword
                    result = ((PhraseEntry) row1.getData()).getKeyword().compareToIgnoreCase(
                            ((PhraseEntry) row2.getData()).getKeyword().toString());
                    break;
                case 2:
                    result = ((PhraseEntry) row1.getData()).getPosition() - ((PhraseEntry) row2.getData()).getPosition();
                    break;
                case 3:
                    result = ((PhraseEntry) row1.getData()).getVisits() - ((PhraseEntry) row2.getData()).getVisits();
                    break;
                case 4:
                    result = Float.compare(((PhraseEntry) row1.getData()).getCompetition(),
                            ((PhraseEntry) row2.getData()).getCompetition());
                    break;
                }

                if (resultsModel.IsModelWithUrl()) {
                    switch (column) {
                    case 5:
                        result = ((PhraseEntry) row1.getData()).getUrl().compareToIgnoreCase(
                                ((PhraseEntry) row2.getData()).getUrl().toString());
                        break;
                    case 6:
                        result = Float.compare(((PhraseEntry) row1.getData()).getCpc(),
                                ((PhraseEntry) row2.getData()).getCpc());
                        break;
                    case 7:
                        result = Float.compare(((PhraseEntry) row1.getData()).getTrafficPercent(),
                                ((PhraseEntry) row2.getData()).getTrafficPercent());
                        break;
                    case 8:
                        result = Long.valueOf(((PhraseEntry) row1.getData()).getResultCount()).compareTo(
                                Long.valueOf(((PhraseEntry) row2.getData()).getResultCount()));
                        break;
                    }
                } else {
                    switch (column) {
                    case 5:
                        result = Float.compare(((PhraseEntry) row1.getData()).getCpc(),
                                ((PhraseEntry) row2.getData()).getCpc());
                        break;
                    case 6:
                        result = Float.compare(((PhraseEntry) row1.getData()).getTrafficPercent(),
                                ((PhraseEntry) row2.getData()).getTrafficPercent());
                        break;
                    case 7:
                        result = Long.valueOf(((PhraseEntry) row1.getData()).getResultCount()).compareTo(
                                Long.valueOf(((PhraseEntry) row2.getData()).getResultCount()));
                        break;
                    }
                }
            } else {
                // In the phrase-match layout column 7 is the priority column, so sorting on it
                // falls back to the keyword.
                if (column == 7 && !resultsModel.IsKeywordInfoRelated()) {
                    column = 1;
                }

                switch (column) {
                case 0: // check box
                    result = row1.getSelected().compareTo(row2.getSelected());
                    break;
                case 1: // keyword
                    result = ((PhraseStats) row1.getData()).getKeyword().compareToIgnoreCase(
                            ((PhraseStats) row2.getData()).getKeyword().toString());
                    break;
                case 2: // CPC
                    result = Float.compare(((PhraseStats) row1.getData()).getCpc(),
                            ((PhraseStats) row2.getData()).getCpc());
                    break;
                case 3: // Nr. competitor results
                    result = Long.valueOf(((PhraseStats) row1.getData()).getResults()).compareTo(
                            Long.valueOf(((PhraseStats) row2.getData()).getResults()));
                    break;
                case 4: // Estimated competition
                    result = Float.compare(((PhraseStats) row1.getData()).getCompetition(),
                            ((PhraseStats) row2.getData()).getCompetition());
                    break;
                case 5: // Number of requests
                    result = Long.valueOf(((PhraseStats) row1.getData()).getVolume()).compareTo(
                            Long.valueOf(((PhraseStats) row2.getData()).getVolume()));
                    break;
                case 6: // Trend
                    // A missing average trend is treated as 0 so rows without trend data still
                    // compare.
                    result = Float.compare(
                            ((PhraseStats) row1.getData()).getAverageTrend() == null ? 0 : ((PhraseStats) row1.getData())
                                    .getAverageTrend().floatValue(),
                            ((PhraseStats) row2.getData()).getAverageTrend() == null ? 0 : ((PhraseStats) row2.getData())
                                    .getAverageTrend().floatValue());
                    break;
                case 7: // Current number of requests
                    result = Long.valueOf(((PhraseStats) row1.getData()).getAltVolume()).compareTo(
                            Long.valueOf(((PhraseStats) row2.getData()).getAltVolume()));
                    break;
                }
            }

            return (ascending ? -result : result);
        }
    }

    /**
     * Orders collected keywords by text, ignoring case, or by priority; starts on the keyword
     * column.
     */
    private class SelectedKeywordsComparator extends ColumnComparator {
        public SelectedKeywordsComparator() {
            super();
            setSortColumn(0); // sort by Search Phrase
            setAscending(false); // descending
        }

        @Override
        protected int compareByColumn(Object o1, Object o2, int column, boolean ascending) {
            SelectedKeyword row1 = (SelectedKeyword) o1;
            SelectedKeyword row2 = (SelectedKeyword) o2;
            int result = 0;

            switch (column) {
            case 0: // keyword
                result = row1.keyword.compareToIgnoreCase(row2.keyword);
                break;
            case 1: // priority
                result = Long.valueOf(row1.priority.intValue()).compareTo(
                        Long.valueOf(row2.priority.intValue()));
                break;
            }

            return (ascending ? result : -result);
        }
    }

    /**
     * Shows the results popup on whichever event the platform reports as the popup trigger,
     * checking both press and release.
     */
    private class ResultsPopupListener extends MouseAdapter {

        @Override
        public void mousePressed(MouseEvent e) {
            if (e.isPopupTrigger()) {
                showPopup(e);
            }
        }

        @Override
        public void mouseReleased(MouseEvent e) {
            if (e.isPopupTrigger()) {
                showPopup(e);
            }
        }

        private void showPopup(MouseEvent event) {
            JPopupMenu pm = new JPopupMenu();
            Component source = event.getComponent();

            JMenuItem mi = new JMenuItem(UserInterface.GetSimpleResource("sel.all"));
            mi.addActionListener(new ActionListener() {

                @Override
                public void actionPerformed(ActionEvent e) {
                    setAllSelected(true);
                }
            });
            pm.add(mi);

            mi = new JMenuItem(UserInterface.GetSimpleResource("sel.none"));
            mi.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    setAllSelected(false);

                }
            });
            pm.add(mi);
            pm.addSeparator();
            mi = new JMenuItem(UserInterface.GetSimpleResource("check.selected"));
            mi.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    setSelectedRowsChecked(true);
                }
            });
            pm.add(mi);
            mi = new JMenuItem(UserInterface.GetSimpleResource("uncheck.selected"));
            mi.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    setSelectedRowsChecked(false);
                }
            });
            pm.add(mi);

            pm.addSeparator();
            // A new AddToSelected instance runs the same addSelectedToList as the button above the
            // collected table.
            mi = new JMenuItem(new AddToSelected());
            pm.add(mi);

            pm.show(source, event.getX(), event.getY());
        }
    }

    /**
     * Toolbar action that unchecks every result row through setAllSelected.
     */
    private class DeSelectAll extends AbstractAction {
        public DeSelectAll() {
            putValue(Action.NAME, UserInterface.GetSimpleResource("sel.none"));
            putValue(Action.SHORT_DESCRIPTION, UserInterface.GetSimpleResource("sel.none"));
            putValue(Action.SMALL_ICON, UserInterface.getUiImageIcon("deselectall"));
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            setAllSelected(false);
        }
    }

    /**
     * Toolbar action that checks every result row through setAllSelected.
     */
    private class SelectAll extends AbstractAction {
        public SelectAll() {
            putValue(Action.NAME, UserInterface.GetSimpleResource("sel.all"));
            putValue(Action.SHORT_DESCRIPTION, UserInterface.GetSimpleResource("sel.all"));
            putValue(Action.SMALL_ICON, UserInterface.getUiImageIcon("selectall"));
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            setAllSelected(true);
        }
    }

    /**
     * Copies checked result rows into the collected list; used both by the button and the results
     * popup.
     */
    private class AddToSelected extends AbstractAction {
        public AddToSelected() {
            putValue(Action.NAME, UserInterface.GetSimpleResource("kw.add.to.selected"));
            putValue(Action.SHORT_DESCRIPTION, UserInterface.GetSimpleResource("kw.add.to.selected"));
            putValue(Action.SMALL_ICON, UserInterface.getUiImageIcon("add-api"));
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            addSelectedToList();
        }

    }

    /**
     * Hidden panel shown under the results table while a search runs, with an indeterminate bar, a
     * message line and a button.
     */
    private class ProgressPanel extends JPanel {
        protected JProgressBar mProgressBar;
        private JLabel mLevel;
        private JLabel mInfo;
        private JButton mCancel;

        public ProgressPanel() {
            super(new BorderLayout());
            this.setVisible(false);

            BuildPanel();
        }

        /**
         * Hides the panel and re-enables the inputs; called by the search callback and by this
         * panel's button.
         */
        public void Stop() {
            this.setVisible(false);
            setControlsEnabled(true);
        }

        /**
         * Shows the query being searched, disables the inputs and makes the panel visible.
         */
        protected void Start() {
            SetMessage(LocalizedStrings.format(Application.getResourceBundle(), "retrieving.suggestions.for", queryField.getText().trim()),
                    "");
            setControlsEnabled(false);
            this.setVisible(true);
        }

        private void BuildPanel() {
            JPanel progressPanel = new JPanel(new GridBagLayout());
            GridBagConstraints gbc = new GridBagConstraints();
            gbc.insets = new Insets(3, 0, 3, 0);
            gbc.gridx = 0;
            gbc.gridy = 0;
            gbc.weightx = 1;
            gbc.fill = GridBagConstraints.HORIZONTAL;

            mLevel = new JLabel();
            mInfo = new JLabel();
            mProgressBar = new JProgressBar();
            mProgressBar.setIndeterminate(true);

            progressPanel.add(mInfo, gbc);
            gbc.gridy += 1;
            progressPanel.add(mProgressBar, gbc);
            gbc.gridy += 1;
            progressPanel.add(mLevel, gbc);

            add(progressPanel, BorderLayout.CENTER);

            mCancel = new JButton(UserInterface.GetSimpleResource("o.t"));
            JPanel buttonPanel = new JPanel(new FlowLayout());
            buttonPanel.add(mCancel);

            // The button calls Stop only; searchTask is left in place, so a running worker still
            // publishes its rows when it finishes.
            mCancel.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    Stop();
                }
            });

            add(buttonPanel, BorderLayout.SOUTH);

            setBorder(BorderFactory.createTitledBorder(UserInterface.GetSimpleResource("kw.analysis.pr")));
            mProgressBar.setIndeterminate(true);
        }

        private void SetMessage(String info, String level) {
            mLevel.setText(level);
            mInfo.setText(info);
        }
    }

    /**
     * Sorts the table whose header was clicked. A new column starts with the ascending flag false;
     * clicking the same column again flips the flag.
     */
    private class HeaderSortListener extends MouseAdapter {
        private ColumnComparator comparator;

        public HeaderSortListener(ColumnComparator comparator) {
            this.comparator = comparator;
        }

        @Override
        public void mouseClicked(MouseEvent e) {
            if (e.getButton() != MouseEvent.BUTTON1) {
                return;
            }

            JTableHeader thc = (JTableHeader) e.getSource();
            int newColumnIndex = thc.columnAtPoint(e.getPoint());

            if (comparator.getSortColumn() != newColumnIndex) {
                comparator.setSortColumn(newColumnIndex);
                comparator.setAscending(false);
            } else {
                comparator.setAscending(!comparator.isAscending());
            }

            // The comparator's type tells which model list to sort.
            if (comparator instanceof ResultsComparator) {
                Collections.sort(resultsModel.GetData(), comparator);
            } else {
                Collections.sort(selectedModel.mData, comparator);
            }

            resultsModel.fireTableDataChanged();

            resultsTable.repaint();
            thc.repaint();
        }
    }

    /**
     * Draws each header cell with the table header's colors and font, adding an icon only on the
     * current sort column, the icon depending on the comparator's ascending flag.
     */
    private class HeaderRenderer extends DefaultTableCellRenderer {
        private final Border kHeaderBorder = UIManager.getBorder("TableHeader.cellBorder");
        private ColumnComparator mComparator;

        public HeaderRenderer(ColumnComparator comparator) {
            super();
            setHorizontalAlignment(CENTER);
            setHorizontalTextPosition(LEFT);
            mComparator = comparator;
        }

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
                int row, int col) {
            JTableHeader th = table.getTableHeader();
            if (th != null) {
                setForeground(th.getForeground());
                setBackground(th.getBackground());
                setFont(th.getFont());
            }

            if (mComparator.getSortColumn() == col) {
                setIcon(mComparator.isAscending() ? UserInterface.getGotoIcon() : UserInterface.getOkIcon());
            } else
                setIcon(null);

            // A null header value is shown as a single space so the cell keeps its height.
            setText(value == null ? " " : value.toString());
            setBorder(kHeaderBorder);

            return this;
        }
    }

    /**
     * Offers a remove command for the highlighted rows of the collected table.
     */
    private class SelectedPopupListener extends MouseAdapter {

        @Override
        public void mousePressed(MouseEvent e) {
            if (e.isPopupTrigger()) {
                showPopup(e);
            }
        }

        @Override
        public void mouseReleased(MouseEvent e) {
            if (e.isPopupTrigger()) {
                showPopup(e);
            }
        }

        private void showPopup(MouseEvent event) {
            JPopupMenu pm = new JPopupMenu();
            Component source = event.getComponent();
            JMenuItem mi = new JMenuItem(UserInterface.GetSimpleResource("remquery.title"));
            mi.addActionListener(new ActionListener() {

                @Override
                public void actionPerformed(ActionEvent e) {
                    int[] rows = selectedTable.getSelectedRows();
                    if (rows == null) {
                        return;
                    }
                    // Rows are removed from the highest index down so the indexes still to be
                    // removed stay valid.
                    for (int i = rows.length - 1; i >= 0; i--) {
                        selectedModel.mData.remove(rows[i]);
                        selectedModel.fireTableDataChanged();
                    }
                }
            });
            pm.add(mi);

            pm.show(source, event.getX(), event.getY());
        }
    }

    /**
     * Draws the trend column. An empty or missing list shows the not-available text; otherwise one
     * shared TrendPanel.kPaintPanel is filled with the row's values and returned, as renderers are
     * used to stamp one cell at a time.
     */
    private class TrendRenderer extends DefaultTableCellRenderer {
        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
                boolean hasFocus, int row, int column) {

            ArrayList trenddata = (ArrayList) value;

            if (trenddata == null || trenddata.size() == 0) {
                super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
                this.setText(UserInterface.GetSimpleResource("n.a"));
                this.setHorizontalAlignment(SwingConstants.CENTER);

                return this;
            } else {
                TrendPanel.kPaintPanel.setTrend(trenddata);

                if (isSelected) {
                    TrendPanel.kPaintPanel.setBackground(table.getSelectionBackground());
                } else {
                    TrendPanel.kPaintPanel.setBackground(table.getBackground());
                }

                return TrendPanel.kPaintPanel;
            }
        }
    }

    /**
     * Formats number columns with ReportUtils.numberFormat and shows the not-available text for
     * missing, unparsable or negative values.
     */
    private class NumberRenderer extends DefaultTableCellRenderer {
        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
                boolean hasFocus, int row, int column) {

            JLabel com = (JLabel) super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

            Float flt = null;
            try {
                // The value's text is parsed as a Float; a null value throws here, the exception
                // is swallowed and flt stays null.
                flt = Float.valueOf(value.toString());
                com.setText(ReportUtils.numberFormat.format(flt));
            } catch (Exception e) {

            }

            // Negative numbers are shown as not available too, so -1 appears as the not-available
            // text rather than as a number.
            if (value == null || flt == null || flt.floatValue() < 0) {
                this.setText(UserInterface.GetSimpleResource("n.a"));
            }

            this.setHorizontalAlignment(SwingConstants.CENTER);

            return com;
        }
    }
}
