/*
 * Builds a keyword research panel that fetches keyword ideas for a typed query on a background
 * GroupThread and lists them in a sortable table with a check box on each row. The user can set
 * priorities and collect chosen keywords into a second table, and those keywords are then written
 * into the project as queries. Data moves from the query field through fetchSuggestions into
 * SuggestionRow objects, sorted by priorityComparator and held in PriorityTableModel. From there,
 * addCheckedToSelected copies checked rows into SelectedTableModel as SelectedKeyword entries, and
 * addQueriesToProject turns those into ProjectComponents. The cancelled flag and fetchThread are
 * shared between the event thread and the fetch thread, and ProgressPanel's Show and StopCrawling
 * bracket each fetch. getPanel must run before any fetch, because it creates the buttons, field
 * and tables that the other methods use.
 */
package com.evdevel.awebrank.ui.keywordresearch.googleadwordsapi;

import com.evdevel.AbstractApplication;
import com.evdevel.GroupThread;
import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.db.QueryResultSet;
import com.evdevel.awebrank.project.Project;
import com.evdevel.awebrank.project.ProjectComponent;
import com.evdevel.awebrank.searchengine.Query;
import com.evdevel.awebrank.ui.UserInterface;
import com.evdevel.awebrank.ui.keywordresearch.KeywordAPIResearchTool;
import com.evdevel.sorting.ColumnComparator;
import com.evdevel.ui.CustomScrollPane;
import com.evdevel.util.LocalizedStrings;
import com.evdevel.util.keyword.SuggestionData;
import com.evdevel.util.keyword.SuggestionFetcher;
import com.google.api.adwords.v201008.cm.ApiException;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Vector;
import java.util.logging.Level;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JProgressBar;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;

/**
 * The suggestion table and the collected table each pair a model with a ColumnComparator. Header
 * clicks and fetches reorder each model's vector in place, so view rows always equal model rows.
 */
public class GoogleAdwordsSuggestionProvider extends AdWordsApiBase
{
    private JTextField queryField;
    private JButton fetchButton, addButton, configureButton;

    private JTable selectedTable;

    private PriorityComparator priorityComparator; // sorts the suggestion table
    /**
     * Backs resultTable. Each successful fetch replaces its row vector wholesale, and
     * sortCollected sorts that vector in place.
     */
    private PriorityTableModel priorityModel;
    private SelectedComparator selectedComparator; // sorting selected queries
    /**
     * Backs selectedTable and holds the keywords that addQueriesToProject writes to the project.
     */
    private SelectedTableModel selectedModel;

    /**
     * Read once in the constructor and not refreshed by this class; both hasSecondaryKey methods
     * consult it.
     */
    private QueryResultSet keyQueries;

    private ProgressPanel progressPanel;

    /**
     * Set by cancelFetch through StopCrawling and cleared at the start of each fetch. The fetch
     * thread polls it between steps. It stays true after a fetch finishes normally, since
     * StopCrawling runs then too.
     */
    private boolean cancelled = false;

    /**
     * The running fetch. A newer fetch replaces it, so an older fetch that is still running can no
     * longer show its suggestions or stop the newer one.
     */
    private volatile GroupThread fetchThread;

    /**
     * Headers of the suggestion table, indexed like the column constants in PriorityTableModel: 0
     * blank for the check column, then query, competition, search volume, CPC and priority.
     */
    private final static String[] COLUMN_NAMES =
    {" ", UserInterface.GetSimpleResource("query.title"),
            UserInterface.GetSimpleResource("avg.competition.scale"),
            UserInterface.GetSimpleResource("global.search.volume"), "CPC",
            UserInterface.GetSimpleResource("new.priority")};

    /**
     * The progress panel is built here, but Show and StopCrawling only work once getPanel has
     * created the controls they toggle.
     */
    public GoogleAdwordsSuggestionProvider(Project project,
            KeywordAPIResearchTool tool)
    {
        super(project, tool);
        keyQueries = this.project.GetQueries(null);
        progressPanel = new ProgressPanel();
    }

    @Override
    public String getTitle()
    {
        return UserInterface.GetSimpleResource("google.adwords.newkeyw");
    }

    /**
     * Needs getPanel to have run first, because every field it touches is created there. The
     * searchButton is not included, so the tool can still be closed while a fetch is running.
     */
    private void setButtonsEnabled(boolean enabled)
    {
        fetchButton.setEnabled(enabled);
        addButton.setEnabled(enabled);
        configureButton.setEnabled(enabled);
        queryField.setEnabled(enabled);
        resultTable.setEnabled(enabled);
        selectedTable.setEnabled(enabled);
    }

    /**
     * Only raises the flag and does not interrupt the thread. A SuggestionFetcher call already
     * under way runs to completion, and the checks in run then drop its result.
     */
    private void cancelFetch()
    {
        cancelled = true;
    }

    /**
     * Lays out the query row on top and the Configure, Add and Cancel buttons at the bottom. The
     * centre is a two-row grid: the suggestion table with its toolbar and progress panel, then the
     * collected table with its Add-to-selected button.
     */
    @Override
    public JPanel getPanel()
    {
        JPanel panel = new JPanel(
                new BorderLayout(3, 3));

        addButton = new JButton(
                UserInterface.GetSimpleResource("kw.suggest.add"));
        addButton.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                // The tool is closed first and the collected keywords are written afterwards.
                // addQueriesToProject reads only this object's fields.
                researchTool.Close();
                addQueriesToProject();
            }
        });

        fetchButton = new JButton(
                UserInterface.GetSimpleResource("get.adwords.info"));
        fetchButton.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                fetchSuggestions();
            }
        });

        // Serves as the dialog's cancel: it closes the tool without adding anything.
        searchButton = new JButton(UserInterface.cancelLabel);
        searchButton.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                researchTool.Close();
            }
        });

        configureButton = new JButton(
                UserInterface.GetSimpleResource("configure"));
        configureButton.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                showConfigurationDialog();
            }
        });

        JPanel buttomPanel = new JPanel(new FlowLayout());
        buttomPanel.add(configureButton);
        buttomPanel.add(Box.createHorizontalStrut(20));
        buttomPanel.add(addButton);
        buttomPanel.add(searchButton);

        queryField = new JTextField();
        // Pressing Enter goes through the fetch button, so it behaves exactly like a click and
        // follows the button's enabled state.
        queryField.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                fetchButton.doClick();
            }
        });
        // The tables must exist before the scroll panes below wrap them.
        initTables();

        JPanel queryPnl = new JPanel(new BorderLayout(3, 3));
        queryPnl.add(queryField, BorderLayout.CENTER);
        queryPnl.add(
                new JLabel(UserInterface.GetSimpleResource("query.title")
                        + ":"), BorderLayout.WEST);
        queryPnl.add(fetchButton, BorderLayout.EAST);

        panel.add(queryPnl, BorderLayout.NORTH);
        panel.add(buttomPanel, BorderLayout.SOUTH);

        JPanel selectedPanel = new JPanel(new BorderLayout());
        selectedPanel.setBorder(
                BorderFactory.createTitledBorder(
                        UserInterface.GetSimpleResource("collected.keywords")));

        JPanel resultPanel = new JPanel(new BorderLayout());
        resultPanel.setBorder(BorderFactory.createTitledBorder(
                UserInterface.GetSimpleResource("suggested.keywords")));
        JToolBar tbar = new JToolBar();
        tbar.add(new SelectAll());
        tbar.add(new DeSelectAll());
        tbar.addSeparator();
        tbar.add(new SetFromScale());
        tbar.add(new SetFromGlobal());
        tbar.setFloatable(false);
        resultPanel.add(tbar, BorderLayout.NORTH);
        resultPanel.add(new CustomScrollPane(resultTable),
                BorderLayout.CENTER);
        resultPanel.add(progressPanel, BorderLayout.SOUTH);

        JButton b1 = new JButton(new AddToSelected());
        JPanel btnPanel = new JPanel(new FlowLayout());
        btnPanel.add(b1);

        selectedPanel.add(new CustomScrollPane(selectedTable),
                BorderLayout.CENTER);
        // Two equal rows: suggestions on top, collected keywords below.
        JPanel center = new JPanel(new GridLayout(2, 1, 5, 5));
        center.add(resultPanel);
        JPanel selPn = new JPanel(new BorderLayout());
        selPn.add(btnPanel, BorderLayout.NORTH);
        selPn.add(selectedPanel, BorderLayout.CENTER);
        center.add(selPn);
        panel.add(center, BorderLayout.CENTER);

        return panel;
    }

    /**
     * Both comparators start on comparator column 1, which is competition for suggestions (table
     * column 2) and priority for collected keywords. They are built before the header renderers
     * and listeners that keep references to them.
     */
    private void initTables()
    {
        priorityComparator = new PriorityComparator();
        priorityComparator.setSortColumn(1);
        priorityComparator.setAscending(true);
        selectedComparator = new SelectedComparator();
        selectedComparator.setSortColumn(1);
        selectedComparator.setAscending(true);
        priorityModel = new PriorityTableModel();
        resultTable = new JTable(priorityModel);
        selectedModel = new SelectedTableModel();
        selectedTable = new JTable(selectedModel);
        UserInterface.setupTable(resultTable);
        UserInterface.setupTable(selectedTable);
        selectedTable.addMouseListener(new SelectedTableMouseListener());

        // Setting both the maximum and the minimum width to 20 pixels keeps the check column fixed
        // while the other columns resize.
        resultTable.getTableHeader().getColumnModel().getColumn(
                PriorityTableModel.kSelectColumn).setMaxWidth(
                        20); // reduce the width of "the check column"
        resultTable.getTableHeader().getColumnModel().getColumn(
                PriorityTableModel.kSelectColumn).setMinWidth(
                        20); // reduce the width of "the check column"
        resultTable.addMouseListener(new PriorityTableMouseListener());
        // Integer columns reach the Number renderer through JTable's superclass lookup. CPC
        // reports Float, so it is registered as well.
        resultTable.setDefaultRenderer(Number.class, new NumberRenderer());
        resultTable.setDefaultRenderer(Float.class, new NumberRenderer());
        selectedTable.setDefaultRenderer(Number.class, new NumberRenderer());

        // remove the gap between the columns
        resultTable.setIntercellSpacing(new Dimension(0, 1));
        selectedTable.setIntercellSpacing(new Dimension(0, 1));

        // The true flag marks table column 0 as the check column, so table and comparator column
        // numbers differ by one here.
        resultTable.getTableHeader().setDefaultRenderer(
                new HeaderRenderer(priorityComparator, true));
        resultTable.getTableHeader().addMouseListener(
                new SortHeaderListener(priorityComparator, true));

        selectedTable.getTableHeader().setDefaultRenderer(
                new HeaderRenderer(selectedComparator, false));
        selectedTable.getTableHeader().addMouseListener(
                new SortHeaderListener(selectedComparator, false));

        // A left click anywhere on a row toggles its check mark as well as selecting the row.
        // PriorityTableMouseListener handles popup clicks separately.
        resultTable.addMouseListener(new MouseAdapter()
        {
            @Override
            public void mouseClicked(MouseEvent event)
            {
                if (event.getButton() != MouseEvent.BUTTON1)
                {
                    return;
                }

                int row = resultTable.rowAtPoint(event.getPoint());

                // If the click was not over a specific row, then return
                if (row == -1)
                {
                    return;
                }

                // The view row is used directly as a model index; this is valid because sorting
                // reorders mData itself and no row sorter is installed.
                SuggestionRow rowData = priorityModel.GetObjectAtRow(row);
                rowData.selected = !rowData.selected;
                resultTable.repaint();
            }
        });

        resultTable.setShowVerticalLines(false);
        selectedTable.setShowVerticalLines(false);
    }

    /**
     * Draws a header cell with the header's colours and border, and puts an icon on the column the
     * comparator currently sorts by.
     */
    class HeaderRenderer extends DefaultTableCellRenderer
    {
        /**
         * Passed to setHorizontalTextPosition to place the text relative to the sort icon.
         */
        private final static int LEFT = 2;

        private final Border kHeaderBorder = UIManager
                .getBorder("TableHeader.cellBorder");

        private ColumnComparator mComparator;

        private boolean mHasSelection;

        public HeaderRenderer(ColumnComparator comp, boolean hasSelection)
        {
            setHorizontalAlignment(SwingConstants.CENTER);
            setHorizontalTextPosition(LEFT);
            mComparator = comp;
            mHasSelection = hasSelection;
        }

        @Override
        public Component getTableCellRendererComponent(JTable table,
                Object value, boolean isSelected, boolean hasFocus, int row,
                int column)
        {

            Component comp = super.getTableCellRendererComponent(table, value,
                    isSelected, hasFocus, row, column);
            JTableHeader tableHeader = table.getTableHeader();
            if (tableHeader != null)
            {
                setForeground(tableHeader.getForeground());
                setBackground(tableHeader.getBackground());
            }

            // On the suggestion table, comparator columns are one lower than table columns, so
            // this shifts back up. For example, comparator column 1 (competition) marks table
            // column 2.
            int comparator_column = mComparator.getSortColumn();

            if (mHasSelection)
            {
                comparator_column++;
            }

            if (comparator_column == column)
            {
                // Ascending shows the goto icon and descending shows the ok icon.
                setIcon(
                        mComparator.isAscending()
                                ? UserInterface.getGotoIcon()
                                : UserInterface.getOkIcon());
            }
            else
            {
                setIcon(null);
            }

            // The text, icon and border are set on every call because one renderer instance draws
            // every header cell.
            setText((value == null) ? "" : value.toString());

            setBorder(kHeaderBorder);

            return comp;
        }
    }

    // component mouse listener to sort table on column header click
    class SortHeaderListener extends MouseAdapter
    {
        private ColumnComparator comparator;
        /**
         * True for the suggestion table, whose column 0 holds check boxes and has no comparator
         * column.
         */
        private boolean primary;

        public SortHeaderListener(ColumnComparator comp, boolean hasSelection)
        {
            comparator = comp;
            primary = hasSelection;
        }

        @Override
        public void mouseClicked(MouseEvent event)
        {
            if (event.getButton() != MouseEvent.BUTTON1)
            {
                return;
            }

            JTableHeader tableHeader = (JTableHeader) event.getSource();
            int column = tableHeader.columnAtPoint(event.getPoint());

            // The check column cannot be sorted.
            if (primary && column == 0)
            {
                return;
            }

            // Converts to comparator numbering. Clicking table column 3 (search volume) on the
            // suggestion table sets comparator column 2.
            comparator.setSortColumn(primary ? column - 1 : column);

            // sortCollected sorts the suggestion table and sortSelected sorts the collected table.
            if (primary)
            {
                sortCollected();
            }
            else
            {
                sortSelected();
            }

            // Repainting the header moves the sort icon to the newly chosen column.
            tableHeader.repaint();
        }

    }

    /**
     * A null API key, account name or password, or a blank query, ends this method before anything
     * changes. Otherwise the progress panel appears, which disables the controls, and a new fetch
     * thread is started.
     */
    private void fetchSuggestions()
    {
        String apiKey = getApiKey();
        if (apiKey == null)
            return;

        String accountName = getAccountName();
        if (accountName == null)
            return;

        String password = getAccountPasswordWithWarning();
        if (password == null)
            return;

        final String queryText = queryField.getText().trim();
        if (queryText.length() == 0)
            return;

        // Cleared before the new thread starts. An older thread still running then also sees
        // false, which is why run compares fetchThread with itself before publishing results.
        cancelled = false;
        progressPanel.mProgressBar.setIndeterminate(true);
        progressPanel.Show();
        progressPanel.SetMessage(LocalizedStrings.format(
                Application.getResourceBundle(), "retrieving.suggestions.for",
                queryText), "");

        fetchThread = new GroupThread()
        {
            @Override
            public void run()
            {
                try
                {
                    Vector<SuggestionRow> suggestions = new Vector<SuggestionRow>();
                    // Each loop pass requests ROWS_PER_CALL rows at offset ROWS_PER_CALL * i. With
                    // MAX_CALLS at 1, only offset 0 is requested; a second pass would pass offset
                    // 200.
                    int ROWS_PER_CALL = 200;
                    int MAX_CALLS = 1; // < get max. 200 suggestions for a keyword

                    for (int i = 0; i < MAX_CALLS; i++)
                    {
                        if (cancelled)
                        {
                            return;
                        }

                        // The field is read again here instead of using queryText, so the request
                        // uses whatever the field holds when the thread reaches this line.
                        String queryTxt = queryField.getText().trim();
                        Vector<SuggestionData> result = SuggestionFetcher.fetchKeywordIdeas(
                                queryTxt, accountName,
                                password, apiKey, ROWS_PER_CALL,
                                ROWS_PER_CALL * i, true);
                        // A null result adds no rows, so the table can end up empty without any
                        // error being shown.
                        if (result != null)
                        {
                            for (SuggestionData d : result)
                            {
                                suggestions.add(new SuggestionRow(d));
                            }
                        }
                    }

                    // Checked again after the network call and after sorting, so a cancel made
                    // while either was running, or a newer fetch, discards the results instead of
                    // replacing the table.
                    if (cancelled)
                    {
                        return;
                    }
                    Collections.sort(suggestions, priorityComparator);

                    if (cancelled || fetchThread != this)
                    {
                        return;
                    }
                    // The vector is swapped in whole, not merged, so earlier suggestions are
                    // dropped along with their check marks and priorities.
                    priorityModel.mData = suggestions;
                    priorityModel.fireTableDataChanged();
                    resultTable.repaint();
                    // Hides the progress panel and re-enables the controls. It also sets
                    // cancelled, which stays set until the next fetch.
                    progressPanel.StopCrawling();
                }
                catch (Exception err)
                {
                    Application.log(Level.INFO,
                            "Error occured while accessing AdWords API", err);
                    // A fetch that a newer one replaced leaves the newer one running.
                    if (fetchThread != this)
                    {
                        return;
                    }
                    // For an ApiException, any fault string is shown in red inside an HTML
                    // message. Every other exception is reported as an invalid configuration.
                    if (err instanceof ApiException)
                    {
                        ApiException apiEx = (ApiException) err;
                        JOptionPane.showMessageDialog(researchTool,
                                "<html>" + UserInterface.GetSimpleResource(
                                        "adwords.api.error")
                                        + (apiEx.getFaultString() != null ?
                                                "<font color=red>" + apiEx.getFaultString() + "</font>"
                                        : "")
                                        + "</html>",
                                UserInterface.GetSimpleResource("warning"),
                                JOptionPane.WARNING_MESSAGE);
                    }
                    else
                    {
                        JOptionPane.showMessageDialog(researchTool,
                                UserInterface.GetSimpleResource(
                                        "adwords.conf.invalid"),
                                UserInterface.GetSimpleResource("warning"),
                                JOptionPane.WARNING_MESSAGE);
                    }
                    // Runs after either dialog so the controls become usable again.
                    progressPanel.StopCrawling();
                }
            }
        };
        fetchThread.start();
    }

    /**
     * Keywords whose query ID is in keyQueries' secondary-key collection 0 or 1 are skipped. Every
     * other keyword becomes a ProjectComponent wrapping a Query that carries the collected
     * priority.
     */
    private void addQueriesToProject()
    {
        ArrayList<ProjectComponent> comps = new ArrayList<ProjectComponent>();

        for (SelectedKeyword sd : this.selectedModel.mData)
        {
            if (!hasSecondaryKey1(sd.keyword)
                    && !hasSecondaryKey0(sd.keyword))
            {
                Query query = new Query(sd.keyword);
                // A priority never set through the toolbar is passed on as -1.
                query.SetPriority(sd.priority);
                ProjectComponent c = new ProjectComponent(sd.keyword, 3);
                c.value = query;
                comps.add(c);
            }
        }

        // The project is updated only when at least one component was built, so an empty or fully
        // skipped list writes nothing.
        if (comps.size() > 0)
        {
            project.ResetUpdateTodayStatus();
            project.UpdateQueries(comps);

            // Gathering starts only when the stored flag is false or absent, since getBoolean
            // defaults to false here.
            if (!AbstractApplication.GetApplicationStorage().getBoolean(
                    "sekeyshowupdatedialog", false))
            {
                project.StartGatheringSEKeyChanged();
            }
        }
    }

    /* --- Checking rows in result table --- */

    private void setSelectedChecked(final boolean isSelected)
    {
        // Changes only the highlighted rows, unlike setAllChecked. The indices serve as model
        // indices because no row sorter is installed.
        int[] selectedRows = resultTable.getSelectedRows();
        if (selectedRows == null)
        {
            return;
        }
        for (int i = 0; i < selectedRows.length; i++)
        {
            SuggestionRow row = priorityModel.GetData().get(selectedRows[i]);
            row.selected = isSelected;
        }
        resultTable.repaint();
    }

    private void setAllChecked(boolean isSelected)
    {
        for (SuggestionRow row : priorityModel.GetData())
        {
            row.selected = isSelected;
        }
        resultTable.repaint();
    }

    /**
     * Only checked rows change. Type 0 copies competition into priority, type 1 copies monthly
     * searches cast to int, and any other type leaves rows untouched. For example, a checked row
     * with 12000 monthly searches gets priority 12000 from type 1.
     */
    private void setPriorities(int priorityType)
    {
        Vector<SuggestionRow> data = priorityModel.GetData();

        if (data.size() == 0)
        {
            return;
        }

        for (int i = 0; i < data.size(); i++)
        {
            SuggestionRow it = data.get(i);
            if (!it.selected)
            {
                continue;
            }

            switch (priorityType)
            {
                case 0:
                    it.priority = it.getCompetition();
                    break;

                case 1:
                    it.priority = (int) it.getMonthlySearches();
                    break;
            }
        }

        // The table is repainted but not re-sorted, so a priority sort stays out of order until a
        // header is clicked again.
        resultTable.repaint();
    }

    /* --- end of checking --- */

    private void sortCollected()
    {
        // Sorts the backing vector in place. The row click listener and setSelectedChecked rely on
        // view rows matching this order.
        Collections.sort(priorityModel.GetData(), priorityComparator);
        priorityModel.fireTableDataChanged();
        resultTable.repaint();
    }

    private void sortSelected()
    {
        // Sorts the collected vector in place, so popup removals by row index still hit the right
        // entries.
        Collections.sort(selectedModel.mData, selectedComparator);
        selectedModel.fireTableDataChanged();
        selectedTable.repaint();
    }

    /* --- adding queries --- */

    private void addCheckedToSelected()
    {
        // Copies each checked suggestion's keyword and current priority into the collected list.
        // Equality is on keyword only, so a keyword already collected keeps its old priority:
        // collecting "shoes" at 5 and later at 9 leaves 5.
        Vector<SuggestionRow> data = priorityModel.GetData();

        boolean changed = false;

        for (int i = 0; i < data.size(); i++)
        {
            SuggestionRow d = data.get(i);

            if (!d.selected)
            {
                continue;
            }
            SelectedKeyword sd = new SelectedKeyword(d.getKeyword(),
                    d.priority);

            if (!selectedModel.mData.contains(sd))
            {
                selectedModel.mData.add(sd);
                changed = true;
            }
        }

        // One table event covers all additions, and none fires when every keyword was already
        // present.
        if (changed)
        {
            selectedModel.fireTableDataChanged();
        }
    }

    /**
     * Returns true when the ID that keyQueries gives for the keyword is in its secondary-key
     * collection 0. Returns false when there is no query set or no collection.
     */
    private boolean hasSecondaryKey0(String value)
    {
        if (keyQueries == null)
            return false;

        Collection<Integer> sk = keyQueries.GetSecondaryKeys(0);
        Integer queryID = keyQueries.GetQueryID(value);
        if (sk == null)
        {
            return false;
        }
        else
        {
            return sk.contains(queryID);
        }
    }

    /**
     * Same check as hasSecondaryKey0, but against collection 1.
     */
    private boolean hasSecondaryKey1(String value)
    {
        if (keyQueries == null)
        {
            return false;
        }

        Collection<Integer> sk = keyQueries.GetSecondaryKeys(1);
        Integer queryID = keyQueries.GetQueryID(value);
        if (sk == null)
        {
            return false;
        }
        else
        {
            return sk.contains(queryID);
        }
    }

    /**
     * Hidden until Show is called. Show and StopCrawling start and end each fetch, switching the
     * outer controls through setButtonsEnabled.
     */
    class ProgressPanel extends JPanel
    {
        private JProgressBar mProgressBar;
        private JLabel mLevel;
        private JLabel mInfo;
        private JButton mCancel;

        public ProgressPanel()
        {
            super(new BorderLayout());
            setVisible(false);
            BuildPanel();
        }

        private void BuildPanel()
        {
            // The info message, progress bar and count label are stacked in rows 0 to 2, each
            // stretched across the full width.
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
            gbc.gridy++;
            progressPanel.add(mProgressBar, gbc);
            gbc.gridy++;
            progressPanel.add(mLevel, gbc);
            add(progressPanel, BorderLayout.CENTER);

            mCancel = new JButton(
                    UserInterface.GetSimpleResource("o.t"));
            JPanel p = new JPanel(new FlowLayout());
            p.add(mCancel);
            // A user cancel goes through the same StopCrawling used on completion. The running
            // thread then discards its result at its next check.
            mCancel.addActionListener(new ActionListener()
            {
                @Override
                public void actionPerformed(ActionEvent e)
                {
                    StopCrawling();
                }
            });

            add(p, BorderLayout.SOUTH);
            setBorder(BorderFactory.createTitledBorder(
                    UserInterface.GetSimpleResource("kw.analysis.pr")));
        }

        public void Show()
        {
            setButtonsEnabled(false);
            setVisible(true);
        }

        private void StopCrawling()
        {
            cancelFetch();
            setVisible(false);
            setButtonsEnabled(true);
            resultTable.repaint();
        }

        /**
         * The second argument goes to the lower label; fetchSuggestions passes an empty string,
         * which leaves that label blank.
         */
        public void SetMessage(String message, String numberOfLinks)
        {
            mLevel.setText(numberOfLinks);
            mInfo.setText(message);
        }
    }

    /* -------------------- Table models, etc. -------------------- */

    class SelectedKeyword
    {
        private String keyword;
        private int priority;

        public SelectedKeyword(String kwD, int p)
        {
            keyword = kwD;
            priority = p;
        }

        /**
         * hashCode and equals use only the keyword, with case significant through String.equals.
         * This lets Vector.contains in addCheckedToSelected reject duplicates.
         */
        @Override
        public int hashCode()
        {
            return keyword.hashCode();
        }

        @Override
        public boolean equals(Object obj)
        {
            return obj instanceof SelectedKeyword
                    && keyword.equals(((SelectedKeyword) obj).keyword);
        }
    }

    /**
     * Column 0 sorts keywords ignoring case. Column 1 sorts priorities from highest to lowest when
     * order is true. When order is false, the result is negated.
     */
    class SelectedComparator extends ColumnComparator
    {
        @Override
        protected int compareByColumn(Object obj1, Object obj2, int column,
                boolean order)
        {
            SelectedKeyword kw1 = (SelectedKeyword) obj1;
            SelectedKeyword kw2 = (SelectedKeyword) obj2;

            int result = 0;

            switch (column)
            {
                case 0:
                    result = kw1.keyword.compareToIgnoreCase(kw2.keyword);
                    break;

                case 1:
                    result = kw2.priority - kw1.priority; // desc order
                    break;
            }

            return order ? result : -result;
        }
    }

    /**
     * Copies the four fetched values and adds table state. Priority starts at -1, which
     * NumberRenderer shows as n.a., and every new row starts checked.
     */
    class SuggestionRow extends SuggestionData
    {
        private int priority = -1;
        private boolean selected = true;

        public SuggestionRow(SuggestionData data)
        {
            super(data.getKeyword(), data.getCompetition(),
                    data.getMonthlySearches(), data.getAverageCpc());
        }
    }

    /**
     * Comparator column 0 is the keyword, 1 competition, 2 search volume, 3 CPC and 4 priority,
     * each one lower than its table column. The numeric columns sort from highest to lowest when
     * order is true.
     */
    class PriorityComparator extends ColumnComparator
    {
        @Override
        protected int compareByColumn(Object obj1, Object obj2, int column,
                boolean order)
        {
            SuggestionRow dkw1 = (SuggestionRow) obj1;
            SuggestionRow dkw2 = (SuggestionRow) obj2;

            int result = 0;

            switch (column)
            {

                case 0:
                    // Keyword order ignores case, so "Shoes" and "shoes" compare as equal.
                    result = dkw1.getKeyword().compareToIgnoreCase(dkw2.getKeyword());
                    break;

                case 1:
                    result = dkw2.getCompetition() - dkw1.getCompetition(); // desc order
                    break;

                case 2:
                    result = (int) (dkw2.getMonthlySearches() - dkw1.getMonthlySearches()); // desc order
                    break;

                case 3:
                    result = Double.compare(dkw2.getAverageCpc(), dkw1.getAverageCpc()); // desc order
                    break;

                case 4:
                    result = dkw2.priority - dkw1.priority; // desc order
                    break;
            }

            return order ? result : -result;
        }

    }

    /**
     * The popup trigger is checked on both press and release because platforms differ on which
     * event carries it.
     */
    class SelectedTableMouseListener extends MouseAdapter
    {
        @Override
        public void mousePressed(MouseEvent e)
        {
            if (e.isPopupTrigger())
            {
                showPopup(e);
            }
        }

        @Override
        public void mouseReleased(MouseEvent e)
        {
            if (e.isPopupTrigger())
            {
                showPopup(e);
            }
        }

        private void showPopup(MouseEvent ev)
        {
            final JPopupMenu popup = new JPopupMenu();
            JMenuItem builtInQueriesMenu = new JMenuItem(
                    UserInterface.GetSimpleResource("remquery.title"));
            builtInQueriesMenu.addActionListener(new ActionListener()
            {
                @Override
                public void actionPerformed(ActionEvent e)
                {
                    int[] selectedRows = selectedTable.getSelectedRows();
                    if (selectedRows == null)
                    {
                        return;
                    }
                    // Removes from the highest index down so earlier removals don't shift rows
                    // still to be removed; selected rows 1 and 3 remove 3 first, then 1. The
                    // indices were copied before the loop, so the selection reset caused by each
                    // change event does not affect them.
                    for (int i = selectedRows.length - 1; i >= 0; i--)
                    {
                        selectedModel.mData.remove(selectedRows[i]);
                        selectedModel.fireTableDataChanged();
                    }
                }
            });
            popup.add(builtInQueriesMenu);
            popup.show(ev.getComponent(), ev.getX(), ev.getY());

        }
    }

    /**
     * Two columns, keyword and priority. The priority column reports Integer, so the
     * NumberRenderer shows -1 as n.a.
     */
    class SelectedTableModel extends AbstractTableModel
    {
        private Vector<SelectedKeyword> mData;

        private final String[] kSelectedColumnNames =
        {UserInterface.GetSimpleResource("query.title"),
                UserInterface.GetSimpleResource(
                        "new.priority")};

        public SelectedTableModel()
        {
            mData = new Vector<GoogleAdwordsSuggestionProvider.SelectedKeyword>();
        }

        @Override
        public int getColumnCount()
        {
            return kSelectedColumnNames.length;
        }

        @Override
        public String getColumnName(int col)
        {
            return kSelectedColumnNames[col];
        }

        @Override
        public Class<? extends Object> getColumnClass(int col)
        {
            return (col == 0) ? String.class : Integer.class;
        }

        @Override
        public int getRowCount()
        {
            return mData.size();
        }

        @Override
        public Object getValueAt(int rowIndex, int columnIndex)
        {
            // Returns null for an empty list; getRowCount is then 0, so the table asks for no
            // cells.
            if (mData == null || mData.size() == 0)
            {
                return null;
            }

            SelectedKeyword kwd = mData.get(rowIndex);

            if (columnIndex == 0)
            {
                return kwd.keyword;
            }
            else
            {
                return kwd.priority;
            }
        }

    }

    /**
     * Unchecks every suggestion row. It is used both from the toolbar and from the suggestion
     * popup.
     */
    class DeSelectAll extends AbstractAction
    {
        public DeSelectAll()
        {
            putValue(NAME, UserInterface.GetSimpleResource("sel.none"));
            putValue(SHORT_DESCRIPTION,
                    UserInterface.GetSimpleResource("sel.none"));
            putValue(SMALL_ICON,
                    UserInterface.getUiImageIcon("deselectall"));
        }

        @Override
        public void actionPerformed(ActionEvent e)
        {
            setAllChecked(false);
        }
    }

    /**
     * Checks every suggestion row, including rows not currently highlighted.
     */
    class SelectAll extends AbstractAction
    {
        public SelectAll()
        {
            putValue(NAME, UserInterface.GetSimpleResource("sel.all"));
            putValue(SHORT_DESCRIPTION,
                    UserInterface.GetSimpleResource("sel.all"));
            putValue(SMALL_ICON,
                    UserInterface.getUiImageIcon("selectall"));
        }

        @Override
        public void actionPerformed(ActionEvent e)
        {
            setAllChecked(true);
        }
    }

    /**
     * Sets priority from monthly search volume on checked rows through setPriorities type 1.
     */
    class SetFromGlobal extends AbstractAction
    {
        public SetFromGlobal()
        {
            putValue(NAME, UserInterface.GetSimpleResource("prio.globalsearch"));
            putValue(SHORT_DESCRIPTION,
                    UserInterface.GetSimpleResource("prio.globalsearch"));
            putValue(SMALL_ICON,
                    UserInterface.getUiImageIcon("search-engine"));
        }

        @Override
        public void actionPerformed(ActionEvent e)
        {
            setPriorities(1);
        }
    }

    /**
     * Sets priority from competition on checked rows through setPriorities type 0.
     */
    class SetFromScale extends AbstractAction
    {
        public SetFromScale()
        {
            putValue(NAME, UserInterface.GetSimpleResource("prio.scale"));
            putValue(SHORT_DESCRIPTION,
                    UserInterface.GetSimpleResource("prio.scale"));
            putValue(SMALL_ICON, UserInterface.getUiImageIcon("search-in"));
        }

        @Override
        public void actionPerformed(ActionEvent e)
        {
            setPriorities(0);
        }
    }

    /**
     * Copies the checked suggestions into the collected table through addCheckedToSelected.
     */
    class AddToSelected extends AbstractAction
    {
        public AddToSelected()
        {
            putValue(NAME,
                    UserInterface.GetSimpleResource("kw.add.to.selected"));
            putValue(SHORT_DESCRIPTION,
                    UserInterface.GetSimpleResource("kw.add.to.selected"));
            putValue(SMALL_ICON,
                    UserInterface.getUiImageIcon("add-api"));
        }

        @Override
        public void actionPerformed(ActionEvent e)
        {
            addCheckedToSelected();
        }
    }

    /**
     * Opens a popup with select and deselect for the highlighted rows, followed by the same
     * actions as the toolbar. A fresh set of Action instances is created for each popup.
     */
    class PriorityTableMouseListener extends MouseAdapter
    {
        @Override
        public void mousePressed(MouseEvent e)
        {
            if (e.isPopupTrigger())
            {
                showPopup(e);
            }
        }

        @Override
        public void mouseReleased(MouseEvent e)
        {
            if (e.isPopupTrigger())
            {
                showPopup(e);
            }
        }

        private void showPopup(MouseEvent ev)
        {
            final JPopupMenu popup = new JPopupMenu();

            JMenuItem menuItem = new JMenuItem(
                    UserInterface.GetSimpleResource("button.select"));
            menuItem.addActionListener(new ActionListener()
            {
                @Override
                public void actionPerformed(ActionEvent e)
                {
                    setSelectedChecked(true);
                }
            });
            popup.add(menuItem);

            menuItem = new JMenuItem(
                    UserInterface.GetSimpleResource("deselect"));
            menuItem.addActionListener(new ActionListener()
            {
                @Override
                public void actionPerformed(ActionEvent e)
                {
                    setSelectedChecked(false);
                }
            });
            popup.add(menuItem);
            popup.addSeparator();
            popup.add(new JMenuItem(new SelectAll()));
            popup.add(new JMenuItem(new DeSelectAll()));

            popup.addSeparator();
            popup.add(new JMenuItem(new SetFromScale()));
            popup.add(new JMenuItem(new SetFromGlobal()));
            popup.add(new JMenuItem(new AddToSelected()));

            popup.show(ev.getComponent(), ev.getX(), ev.getY());
        }
    }

    class PriorityTableModel extends AbstractTableModel
    {
        /**
         * The fetch thread replaces this field by reference. GetData hands out this same vector,
         * so callers sort and edit it directly.
         */
        private Vector<SuggestionRow> mData = new Vector<GoogleAdwordsSuggestionProvider.SuggestionRow>();

        // --- column indexes:
        private static final int kSelectColumn = 0;
        /**
         * Each constant matches the position of its header in COLUMN_NAMES.
         */
        private static final int kKeywordColumn = 1;
        private static final int kCPCColumn = 4;
        private static final int kPriorityColumn = 5;
        private static final int kCompetitionColumn = 2;
        private static final int kSearchVolumeColumn = 3;

        public PriorityTableModel()
        {
        }

        /**
         * Returns null only when mData is null; an out-of-range row throws from Vector.get.
         */
        public SuggestionRow GetObjectAtRow(int row)
        {
            if (mData == null)
            {
                return null;
            }

            return mData.get(row);
        }

        /**
         * Boolean makes JTable draw column 0 as a check box. CPC reports Float and every other
         * column Integer, which selects NumberRenderer.
         */
        @Override
        public Class<? extends Object> getColumnClass(int columnIndex)
        {

            if (columnIndex == kSelectColumn)
            {
                return Boolean.class;
            }

            if (columnIndex == kKeywordColumn)
            {
                return String.class;
            }

            if (columnIndex == kCPCColumn)
            {
                return Float.class;
            }

            return Integer.class;
        }

        @Override
        public String getColumnName(int column)
        {
            return COLUMN_NAMES[column];
        }

        @Override
        public int getColumnCount()
        {
            return COLUMN_NAMES.length;
        }

        @Override
        public int getRowCount()
        {
            return (mData == null) ? 0 : mData.size();
        }

        @Override
        public Object getValueAt(int rowIndex, int columnIndex)
        {
            if (mData == null || mData.size() == 0)
            {
                return null;
            }

            SuggestionRow kwd = mData.get(rowIndex);

            switch (columnIndex)
            {
                case kSelectColumn:
                    return kwd.selected;

                case kKeywordColumn:
                    return kwd.getKeyword();

                case kCompetitionColumn:
                    return kwd.getCompetition();

                case kSearchVolumeColumn:
                    return kwd.getMonthlySearches();

                case kCPCColumn:
                    return kwd.getAverageCpc();

                case kPriorityColumn:
                    return kwd.priority;
            }

            return null;
        }

        public Vector<SuggestionRow> GetData()
        {
            return mData;
        }
    }

    /**
     * Used for every numeric cell. -1 shows as n.a., a Float gets two decimals (0.5f shows as
     * 0.50), and any other number keeps the default text. All numeric cells are centred.
     */
    class NumberRenderer extends DefaultTableCellRenderer
    {
        private NumberFormat mFormatter = new DecimalFormat("#0.00");

        @Override
        public Component getTableCellRendererComponent(JTable table,
                Object value, boolean isSelected, boolean hasFocus, int row,
                int column)
        {
            Component comp = super.getTableCellRendererComponent(table, value,
                    isSelected, hasFocus, row, column);

            // The test uses intValue, so any number that truncates to -1, such as a Float of -1.4,
            // also shows n.a.
            if (((Number) value).intValue() == -1)
            {
                setText(UserInterface.GetSimpleResource("n.a"));
            }
            else if (value instanceof Float)
            {
                setText(mFormatter.format(value));
            }

            // Alignment and font are set on each call because one renderer instance draws every
            // numeric cell.
            setHorizontalAlignment(SwingConstants.CENTER);

            if (column == 6)
            {
                setFont(getFont().deriveFont(Font.BOLD));
            }
            else
            {
                setFont(getFont().deriveFont(Font.PLAIN));
            }

            return comp;
        }
    }
}
