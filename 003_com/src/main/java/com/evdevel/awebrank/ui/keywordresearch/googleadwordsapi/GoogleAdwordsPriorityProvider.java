/*
 * Lets the user compare each project query's current priority with keyword data fetched from
 * Google AdWords, choose a new priority per query, and write the chosen ones back to the project.
 * getPanel builds the buttons, a toolbar and a table whose model wraps every project query in a
 * PriorityRow. A background GroupThread fills each row's competition and monthly search values
 * while a ProgressPanel shows progress and disables the other controls. Toolbar and popup actions
 * copy those values into the new priority of checked rows, and the update button hands checked
 * rows with a set priority to the project before closing. Sorting reorders the model's own Vector,
 * so table row indices and data indices stay equal.
 */
package com.evdevel.awebrank.ui.keywordresearch.googleadwordsapi;

import com.evdevel.GroupThread;
import com.evdevel.awebrank.Application;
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
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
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
import javax.swing.JToolBar;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;

public class GoogleAdwordsPriorityProvider extends AdWordsApiBase
{
    private JButton adwordsInfoButton;
    private JButton updatePriorityButton;
    private JButton closeButton;
    private PriorityTableModel tableModel;
    private ProgressPanel progressPanel;
    /**
     * Shared by the model constructor, the header renderer and header clicks; its sort column is
     * one less than the table column it sorts, because column 0 (the check box) is never sorted.
     */
    private PriorityComparator comparator;
    private JButton configureButton;
    /**
     * Set by markStopped on the cancel, finish and error paths and read by the fetch thread before
     * each page request; fetchAdwordsInfo clears it before each run.
     */
    private boolean stopped = false;
    /**
     * The running fetch. A newer fetch replaces it, so an older fetch that is still running stops
     * and can no longer stop the newer one.
     */
    private volatile GroupThread fetchThread;
    /**
     * This order fixes the model's column indices: 0 check box, 1 query name, 2 current priority,
     * 3 competition, 4 global search volume, 5 new priority; getColumnCount returns its length, 6.
     */
    private static final String[] columnNames =
    {
        " ",
        UserInterface.GetSimpleResource("query.title"),
        UserInterface.GetSimpleResource("keywords.title.custom"),
        UserInterface.GetSimpleResource("avg.competition.scale"),
        UserInterface.GetSimpleResource("global.search.volume"),
        UserInterface.GetSimpleResource("new.priority")
    };

    public GoogleAdwordsPriorityProvider(Project project, KeywordAPIResearchTool researchTool)
    {
        super(project,researchTool);
        // The progress panel is made here, before getPanel, so it exists when getPanel places it
        // and when fetchAdwordsInfo resets its bar.
        progressPanel = new ProgressPanel();
    }

    @Override
    public String getTitle()
    {
        return UserInterface.GetSimpleResource("google.adwords.priority");
    }

    @Override
    public JPanel getPanel()
    {
        // Each call builds new buttons, a new table and a new model, replacing the fields that the
        // other methods use.
        JPanel panel = new JPanel(new BorderLayout());
        updatePriorityButton = new JButton(UserInterface.GetSimpleResource("update.priority.selected"));
        updatePriorityButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                // Priorities are written first and the tool closed after, so closing cannot cut
                // off the project update.
                applyPriorities();
                researchTool.Close();
            }});
        adwordsInfoButton = new JButton(UserInterface.GetSimpleResource("get.adwords.info"));
        adwordsInfoButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
               fetchAdwordsInfo();
            }});
        closeButton = new JButton(UserInterface.cancelLabel);
        closeButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                researchTool.Close();
            }});
        configureButton = new JButton(UserInterface.GetSimpleResource("configure"));
        configureButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                showConfigurationDialog();
            }});
        JPanel buttonPanel = new JPanel(new FlowLayout());
        buttonPanel.add(configureButton);
        buttonPanel.add(adwordsInfoButton);
        buttonPanel.add(Box.createHorizontalStrut(20));
        buttonPanel.add(updatePriorityButton);
        buttonPanel.add(closeButton);

        // Must run before the table is wrapped in the scroll pane below, because it creates
        // resultTable.
        initTable();
        JPanel southPanel = new JPanel(new BorderLayout(3, 3));
        southPanel.add(buttonPanel, BorderLayout.SOUTH);
        // The progress panel sits above the buttons and stays hidden until a fetch starts.
        southPanel.add(progressPanel, BorderLayout.NORTH);

        JToolBar tb = new JToolBar();
        tb.add(new SelectAll());
        tb.add(new DeSelectAll());
        tb.addSeparator();
        tb.add(new SetFromScale());
        tb.add(new SetFromGlobal());
        tb.addSeparator();
        tb.add(new RestoreInitial());
        tb.setFloatable(false);
        panel.add(tb, BorderLayout.NORTH);
        panel.add(southPanel, BorderLayout.SOUTH);
        panel.add(new CustomScrollPane(resultTable), BorderLayout.CENTER);

        return panel;
    }

    /**
     * The progress panel calls this with false when a fetch starts and with true when it stops;
     * its own cancel button is not listed, so it stays usable during a fetch.
     */
    private void setControlsEnabled(boolean enable)
    {
        adwordsInfoButton.setEnabled(enable);
        updatePriorityButton.setEnabled(enable);
        configureButton.setEnabled(enable);
        resultTable.setEnabled(enable);
        closeButton.setEnabled(enable);
    }

    private void markStopped()
    {
        // Called only from ProgressPanel.StopCrawling.
        stopped = true;
    }

    /**
     * Intializes table.
     */
    private void initTable()
    {
        // The comparator is made before the model because the model constructor sorts with it;
        // with a null comparator the sort would fall back to natural ordering, which PriorityRow
        // does not provide.
        comparator = new PriorityComparator();
        // Sort column 1 is table column 2, the current priority; with ascending set,
        // compareByColumn's r2 minus r1 puts the highest priority first.
        comparator.setSortColumn(1);
        comparator.setAscending(true);
        tableModel = new PriorityTableModel();
        resultTable = new JTable(tableModel);        
        // Fixes the check box column at 20 pixels so it cannot be widened or narrowed.
        resultTable.getTableHeader().getColumnModel().getColumn(0).setMaxWidth(20);
        resultTable.getTableHeader().getColumnModel().getColumn(0).setMinWidth(20);
        resultTable.addMouseListener(new PopupMouseListener());
        // Columns 2 to 5 report Integer as their class, and JTable finds this renderer through
        // Integer's superclass Number.
        resultTable.setDefaultRenderer(Number.class,new NumberRenderer());
        resultTable.setIntercellSpacing(new Dimension(0, 1));
        resultTable.getTableHeader().setDefaultRenderer(new HeaderRenderer(comparator));
        resultTable.getTableHeader().addMouseListener(new HeaderClickListener());
        UserInterface.setupTable(resultTable);
        // No model cell is editable, so the check box is toggled here instead of through a cell
        // editor.
        resultTable.addMouseListener(new MouseAdapter()
        {
            @Override
            public void mouseClicked(MouseEvent e)
            {
                if( e.getButton() != MouseEvent.BUTTON1)
                    return;
                // This is the column under the pointer; 0 is the check box column as long as the
                // columns keep their order.
                int emptyColIndex = resultTable.columnAtPoint(e.getPoint());
                if( emptyColIndex == 0 )
                {
                    final int row = resultTable.rowAtPoint(e.getPoint());
                    if( row == -1 )
                        return;
                    // The row index is used directly as a data index, which holds because sortRows
                    // reorders the model data itself.
                    PriorityRow cr = tableModel.GetObjectAtRow(row);
                    cr.selected = !cr.selected;
                    resultTable.repaint();
                }
            }});
        resultTable.setShowVerticalLines(false);
    }

    /**
     * Fetches information from Google AdWords determining global search volume
     * for every keyword from table. 
     */
    private void fetchAdwordsInfo()
    {
        // Each credential comes from the base class; a null from any of them ends the call before
        // the panel is shown or a thread is started.
        final String apiKey = getApiKey();
        if( apiKey == null)
            return;

        final String loginName = getAccountName();
        if( loginName == null)
            return;

        final String loginPass = getAccountPasswordWithWarning();
        if( loginPass == null)
            return;

        // clear the cancel flag left by a previous run
        stopped = false;

        progressPanel.mProgressBar.setIndeterminate(false);
        progressPanel.mProgressBar.setValue(0);
        // One step per row; for example, 5 queries give a maximum of 5, and the bar reaches it
        // after the fifth row whether or not its data was found.
        progressPanel.mProgressBar.setMaximum(tableModel.GetData().size());
        // Show disables the other controls until StopCrawling enables them again.
        progressPanel.Show();

        final GroupThread t = new GroupThread(){
            public void run()
            {
                try
                {
                    if( stopped )
                        return;
                    int count = 0;
                    // Iterates the model's live Vector, the same one that sorting reorders.
                    final Vector data = tableModel.GetData();
                    for(final Iterator it = data.iterator(); it.hasNext();)
                    {
                        final PriorityRow row = (PriorityRow) it.next();
                        progressPanel.SetMessage(
                            LocalizedStrings.format(
                                Application.getResourceBundle(), "retrieving.information.for", row.query.GetName()), "");
                        // With 10 ideas per page and 20 pages, a query's ideas are searched at
                        // offsets 0, 10, ..., 190, at most 200 ideas; if none matches, the row
                        // keeps its values of -1.
                        final int pageSize = 10;
                        final int numPages = 20;
                        boolean found = false;
                        for(int i = 0; i < numPages; i++)
                        {
                            // Checked before every page request, so a cancel or a newer fetch
                            // takes effect after at most one more request.
                            if( stopped || fetchThread != this )
                                return;
                            // The page size and the start offset i * pageSize select the page; for
                            // example, i = 3 asks for ideas 30 to 39.
                            final Vector kwdata = SuggestionFetcher.fetchKeywordIdeas(row.query.GetName(),loginName,loginPass ,apiKey , pageSize, i * pageSize, false);
                            // A null page means there are no more ideas; it ends the search for
                            // this query but not the run.
                            if( kwdata == null )
                                break;
                            for(final Iterator it1 = kwdata.iterator(); it1.hasNext();)
                            {
                                final SuggestionData sd = (SuggestionData) it1.next();
                                // Only the idea whose keyword equals the query text, ignoring
                                // case, is used; all other ideas are skipped.
                                if( sd.getKeyword().equalsIgnoreCase(row.query.GetName()))
                                {
                                    // Competition becomes the scale value and monthly searches the
                                    // global volume; both are shown in columns 3 and 4 and read by
                                    // the preset actions.
                                    row.scalePriority = sd.getCompetition();
                                    row.globalVolume = sd.getMonthlySearches();
                                    found = true;
                                    break;
                                }
                            }
                            if( found ) break;
                        }
                        // Counted after each row, found or not.
                        progressPanel.mProgressBar.setValue(++count);
                    }
                    // A run that completes normally also goes through StopCrawling, which sets the
                    // stopped flag and restores the controls, unless a newer run replaced it.
                    if( fetchThread == this )
                        progressPanel.StopCrawling();
                }
                catch(final Exception e)
                {
                    // Any exception ends the whole run, so rows not yet reached keep the values
                    // they had.
                    Application.log(Level.INFO, "Error occured while accessing AdWords API", e);
                    // A run that a newer one replaced leaves the newer one running.
                    if( fetchThread != this )
                        return;
                    // An ApiException shows its fault string in red when it has one; any other
                    // exception shows the generic configuration warning.
                    if( e instanceof ApiException )
                    {
                        ApiException ae = (ApiException) e;
                        JOptionPane.showMessageDialog(researchTool, "<html>"
                            + UserInterface.GetSimpleResource("adwords.api.error")
                            + (ae.getFaultString() != null ? ("<font color=red>" + ae.getFaultString() + "</font>") : "")
                            + "</html>", UserInterface.GetSimpleResource("warning"),
                            JOptionPane.WARNING_MESSAGE);
                    }
                    else
                    {
                        JOptionPane.showMessageDialog(researchTool,UserInterface.GetSimpleResource("adwords.conf.invalid"),
                            UserInterface.GetSimpleResource("warning"),JOptionPane.WARNING_MESSAGE);
                    }
                    progressPanel.StopCrawling();
                }
            }
        };
        // Set before start, so the thread's fetchThread == this checks see it as current from its
        // first page.
        fetchThread = t;
        t.start();
    }

    /**
     * Stores all set priorities for queries.
     */
    private void applyPriorities()
    {
        // Only checked rows with a new priority are written. The query object itself takes the new
        // priority before it is wrapped for the project.
        final ArrayList list = new ArrayList();
        final Vector data = tableModel.GetData();
        for(final Iterator it = data.iterator(); it.hasNext();)
        {
            final PriorityRow row = (PriorityRow) it.next();
            // A row still at -1 ("n.a": unedited, restored, or without AdWords data) keeps the
            // query's current priority.
            if( !row.selected || row.newPriority == -1 )
                continue;
            final Query query = row.query;
            // The Query object held by the row is changed directly, so column 2 shows the new
            // value on the next repaint.
            query.SetPriority(row.newPriority);
            // Wrapped with the query's ID; the component's value carries the changed query to
            // UpdateQueries.
            final ProjectComponent pc = new ProjectComponent(row.query.GetID(), -1);
            pc.value = query;
            list.add(pc);
        }
        // The project is not called at all when no row is written.
        if( list.size() > 0 )
            project.UpdateQueries(list);
    }

    /**
     * Sets the check state of the rows selected in the table.
     */
    private void setSelectedRows(final boolean val)
    {
        // Selected view rows are used directly as indices into the model data, which holds because
        // sortRows sorts that data itself.
        int selectedRows[] = resultTable.getSelectedRows();
        if( selectedRows == null )
            return;
        final int nCols = selectedRows.length;
        final Vector data = tableModel.GetData();
        for(int i = 0; i < nCols; i++)
        {
            PriorityRow row = (PriorityRow) data.get(selectedRows[i]);
            row.selected = val;
        }
        resultTable.repaint();
    }

    /**
     * Sets the check state of all keywords.
     */
    private void setAllRows(final boolean val)
    {
        for(final Iterator it = tableModel.GetData().iterator(); it.hasNext();)
        {
            PriorityRow row = (PriorityRow) it.next();
            row.selected = val;
        }
        resultTable.repaint();
    }

    /**
     * Changes keyword priorities
     * @param index preset index
     */
    private void applyPresetPriority(final int index)
    {
        final Vector data = tableModel.GetData();
        // An empty table returns without repainting.
        if( data.size() == 0 )
            return;
        for(int i = 0; i < data.size(); i++)
        {
            PriorityRow row = (PriorityRow) data.get(i);
            if( !row.selected )
                continue;
            // Index -1 resets to "n.a", 0 copies the competition and 1 copies the global volume
            // cast to int; a checked row with competition 3 and volume 12000 gets 3 from index 0
            // and 12000 from index 1. Unfetched values of -1 are copied as they are, so
            // applyPriorities still skips those rows. Any other index changes nothing.
            switch(index)
            {
                case -1:
                    row.newPriority = -1;
                    break;
                case 0:
                    row.newPriority = row.scalePriority;
                    break;
                case 1:
                    row.newPriority = (int)row.globalVolume;
                    break;
            }
        }
        resultTable.repaint();
    }

    /**
     * Sorts table rows according to current comparator.
     */
    private void sortRows()
    {
        // Sorting the Vector itself, not a view, keeps view rows equal to data indices;
        // fireTableDataChanged then makes the table reread every row.
        Collections.sort(tableModel.GetData(),comparator);
        tableModel.fireTableDataChanged();
        resultTable.repaint();
    }

    /**
     * Progress bar panel showing fetching Google AdWords status.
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
            // Hidden until Show is called when a fetch starts.
            setVisible(false);
            BuildPanel();
        }
        /**
         * Cancels Google AdWords information fetching.
         */
        private void StopCrawling()
        {
            // Finish, cancel and error paths all end here: the flag stops a running fetch at its
            // next check, and the controls are enabled again.
            markStopped();
            setVisible(false);
            setControlsEnabled(true);
        }
        /**
         * Builds crawler panel setting the comoponents.
         */
        private void BuildPanel()
        {
            final JPanel midPanel = new JPanel(new GridBagLayout());
            final GridBagConstraints cs = new GridBagConstraints();
            cs.insets = new Insets(3,0,3,0);
            cs.gridx = 0;
            cs.gridy = 0;
            cs.weightx = 1;
            cs.fill = GridBagConstraints.HORIZONTAL;
            mLevel = new JLabel();
            mInfo = new JLabel();
            mProgressBar = new JProgressBar();
            // Starts indeterminate; fetchAdwordsInfo switches it to a determinate bar before each
            // run.
            mProgressBar.setIndeterminate(true);
            midPanel.add(mInfo,cs);
            cs.gridy++;
            midPanel.add(mProgressBar, cs);
            cs.gridy++;
            midPanel.add(mLevel, cs);
            add(midPanel,BorderLayout.CENTER);
            mCancel = new JButton(UserInterface.GetSimpleResource("o.t"));
            final JPanel bottomPanel = new JPanel(new FlowLayout());
            bottomPanel.add(mCancel);
            mCancel.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    // Cancel only sets the flag and hides the panel; a page request already under
                    // way still finishes, and the thread returns at its next check.
                    StopCrawling();
                }});
            add(bottomPanel, BorderLayout.SOUTH);
            setBorder(BorderFactory.createTitledBorder(UserInterface.GetSimpleResource("kw.analysis.pr")));
        }
        /**
         * Shows up progress panel
         */
        public void Show()
        {
            setControlsEnabled(false);
            setVisible(true);
        }
        /**
         * Updates progress panel with message.
         */
        public void SetMessage(String msg, String ctr)
        {
            // ctr goes to the label under the bar and msg to the one above it; the fetch passes an
            // empty ctr.
            mLevel.setText(ctr);
            mInfo.setText(msg);
        }
    }

    /**
     * Renders table headers.
     */
    class HeaderRenderer extends DefaultTableCellRenderer
    {
        private final Border kHeaderBorder;
        private ColumnComparator mComparator;
        public HeaderRenderer(final ColumnComparator c)
        {
            // The border is read from the look and feel once, when the renderer is built.
            kHeaderBorder = UIManager.getBorder("TableHeader.cellBorder");
            setHorizontalAlignment(SwingConstants.CENTER);
            setHorizontalTextPosition(SwingConstants.LEFT);
            mComparator = c;
        }

        public java.awt.Component getTableCellRendererComponent(javax.swing.JTable table, java.lang.Object value, boolean isSelected, boolean hasFocus, int row, int column)
        {
            super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
            final JTableHeader th = table.getTableHeader();

            if (th != null)
            {
                setForeground(th.getForeground());
                setBackground(th.getBackground());
                setFont(th.getFont());
            }
            // Adding 1 maps the sort column back to the table column; the initial sort column 1
            // marks the current priority header, column 2. Ascending shows the goto icon,
            // descending the ok icon.
            if( mComparator.getSortColumn() + 1 == column)
                setIcon(mComparator.isAscending() ? UserInterface.getGotoIcon() : UserInterface.getOkIcon());
            else
                setIcon(null);
            // A null header value shows as empty text.
            setText(value == null ? "" : value.toString());
            setBorder(kHeaderBorder);
            return this;
        }
    }
    /**
     * Catches left mouse click on table headers and sorst rows accordingly.
     */
    class HeaderClickListener extends MouseAdapter
    {
        public void mouseClicked(final MouseEvent e)
        {
            if( e.getButton() != MouseEvent.BUTTON1)
                return;
            final JTableHeader th = (JTableHeader)e.getSource();
            final int index = th.columnAtPoint(e.getPoint());
            // A click on the check box header does not sort.
            if( index == 0 )
                return;
            // Only the column changes; the ascending flag set in initTable is kept, so clicking
            // the same header again sorts the same way.
            comparator.setSortColumn(index - 1);
            sortRows();
            th.repaint();
        }
    }

    /**
     * Compares rows from table..
     */
    class PriorityComparator extends ColumnComparator
    {
        @Override
        protected int compareByColumn(Object o1, Object o2, int iColumn, boolean bAsc)
        {
            final PriorityRow r1 = (PriorityRow)o1;
            final PriorityRow r2 = (PriorityRow)o2;
            int diff = 0;
            switch( iColumn )
            {
                // Query
                case 0:
                    // Names compare ignoring case, A to Z when ascending.
                    diff = r1.query.GetName().compareToIgnoreCase(r2.query.GetName());
                    break;

                //Priority
                case 1:
                    // Numeric columns subtract r1 from r2, so ascending puts larger values first:
                    // priorities 5 and 2 give a diff of -3, and 5 sorts before 2. Rows still at -1
                    // go last when ascending.
                    diff = (r2.query.GetPriority() - r1.query.GetPriority());
                    break;

                //Scale
                case 2:
                    diff = r2.scalePriority - r1.scalePriority;
                    break;
                //Vol
                case 3:
                    diff =  (int)(r2.globalVolume - r1.globalVolume);
                    break;

                // New priority
                case 4:
                    diff = r2.newPriority - r1.newPriority;
                    break;
            }
            // A descending sort negates the difference, reversing every column's order.
            return bAsc ? diff : -diff;
        }
    }
    /**
     * Action to clear all row selection from table.
     *
     */
    class DeSelectAll extends AbstractAction
    {
        /**
         * Initializes icon and tooltips.
         */
        public DeSelectAll()
        {
            putValue(NAME, UserInterface.GetSimpleResource("sel.none"));
            putValue(SHORT_DESCRIPTION, UserInterface.GetSimpleResource("sel.none"));
            putValue(SMALL_ICON,UserInterface.getUiImageIcon("deselectall"));
        }

        public void actionPerformed(ActionEvent e)
        {
            // Unchecks every row, not only the highlighted ones.
            setAllRows(false);
        }
    }
    /**
     * Action to select all rows from table.
     *
     */
    class SelectAll extends AbstractAction
    {
        /**
         * Initializes icon and tooltips.
         */
        public SelectAll()
        {
            putValue(NAME, UserInterface.GetSimpleResource("sel.all"));
            putValue(SHORT_DESCRIPTION, UserInterface.GetSimpleResource("sel.all"));
            putValue(SMALL_ICON,UserInterface.getUiImageIcon("selectall"));
        }

        public void actionPerformed(ActionEvent e)
        {
            // Checks every row, not only the highlighted ones.
            setAllRows(true);
        }
    }
    /**
     * Action to set priority as global search volume.
     *
     */
    class SetFromGlobal extends AbstractAction
    {
        /**
         * Initializes icon and tooltips.
         */
        public SetFromGlobal()
        {
            putValue(NAME, UserInterface.GetSimpleResource("prio.globalsearch"));
            putValue(SHORT_DESCRIPTION, UserInterface.GetSimpleResource("prio.globalsearch"));
            putValue(SMALL_ICON,UserInterface.getUiImageIcon("search-engine"));
        }

        public void actionPerformed(ActionEvent e)
        {
            // Index 1 copies each checked row's global search volume into its new priority.
            applyPresetPriority(1);
        }
    }
    /**
     * Action to set priority as keyword's average scale.
     *
     */
    class SetFromScale extends AbstractAction
    {
        /**
         * Initializes icon and tooltips.
         */
        public SetFromScale()
        {
            putValue(NAME, UserInterface.GetSimpleResource("prio.scale"));
            putValue(SHORT_DESCRIPTION, UserInterface.GetSimpleResource("prio.scale"));
            putValue(SMALL_ICON,UserInterface.getUiImageIcon("search-in"));
        }

        public void actionPerformed(ActionEvent e)
        {
            // Index 0 copies each checked row's competition value into its new priority.
            applyPresetPriority(0);
        }
    }
    /**
     * Action to reset the new priority of checked keywords.
     *
     */
    class RestoreInitial extends AbstractAction
    {
        /**
         * Initializes icon and tooltips.
         */
        public RestoreInitial()
        {
            putValue(NAME, UserInterface.GetSimpleResource("prio.initial"));
            putValue(SHORT_DESCRIPTION, UserInterface.GetSimpleResource("prio.initial"));
            putValue(SMALL_ICON,UserInterface.getUiImageIcon("home16"));
        }

        public void actionPerformed(ActionEvent e)
        {
            // Index -1 sets the new priority back to -1, so applyPriorities skips the row and the
            // query keeps its priority.
            applyPresetPriority(-1);
        }
    }
    /**
     * Handles popup menu events from table.
     */
    class PopupMouseListener extends MouseAdapter
    {
        public void mousePressed(final MouseEvent e)
        {
            // The popup trigger is checked on both press and release because platforms differ on
            // which of the two events is the trigger.
            if (e.isPopupTrigger()) showPopup(e);
        }

        public void mouseReleased(final MouseEvent e)
        {
            if (e.isPopupTrigger()) showPopup(e);
        }
        private void showPopup(final MouseEvent e)
        {
            // A new menu is built on every trigger; its first two items act on the highlighted
            // rows, the rest on all rows or on checked rows.
            final JPopupMenu popup = new JPopupMenu();
            JMenuItem mi = new JMenuItem(UserInterface.GetSimpleResource("button.select"));
            mi.addActionListener(new ActionListener()
            {
                public void actionPerformed(final ActionEvent e)
                {
                    setSelectedRows(true);
                }
            });
            popup.add(mi);
            mi = new JMenuItem(UserInterface.GetSimpleResource("deselect"));
            mi.addActionListener(new ActionListener()
            {
                public void actionPerformed(final ActionEvent e)
                {
                    setSelectedRows(false);
                }
            });
            popup.add(mi);
            popup.addSeparator();
            popup.add(new JMenuItem(new SelectAll()));
            popup.add(new JMenuItem(new DeSelectAll()));
            popup.addSeparator();
            popup.add(new JMenuItem(new SetFromScale()));
            popup.add(new JMenuItem(new SetFromGlobal()));
            popup.add(new JMenuItem(new RestoreInitial()));
            popup.show(e.getComponent(), e.getX(), e.getY());
        }
    }
    /**
     * Renderer to render table numeric values.
     */
    class NumberRenderer extends DefaultTableCellRenderer
    {
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
        {
            super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
            // Every value reaching here is an Integer or a Long from getValueAt, so intValue works
            // for both; -1 marks a value that is not set.
            final int val = ((Number)value).intValue();
            // Only -1 has its text replaced; other values keep the text the superclass set from
            // the number.
            if( val == -1)
            {
                setText(UserInterface.GetSimpleResource("n.a"));
            }
            setHorizontalAlignment(SwingConstants.CENTER);
            if( column == 6)
                this.setFont(this.getFont().deriveFont(Font.BOLD));
            else
                this.setFont(this.getFont().deriveFont(Font.PLAIN));
            return this;
        }

    }
    /**
     * Table table row wrapper.
     */
    class PriorityRow
    {
        private Query query;
        /**
         * -1 until a fetch finds the query, and shown as "n.a"; column 4 returns it boxed as a
         * Long.
         */
        private long globalVolume = -1;
        private int scalePriority = -1;
        /**
         * -1 means no new priority; applyPriorities skips such rows, and the preset actions and
         * RestoreInitial change it.
         */
        private int newPriority = -1;
        /**
         * New rows start checked, so a preset and the priority update act on all of them until
         * some are unchecked.
         */
        private boolean selected = true;
        public PriorityRow(final Query q)
        {
            query = q;
        }
    }
    /**
     * Sets model with display data.
     */
    class PriorityTableModel extends AbstractTableModel
    {
        private Vector mData;
        public PriorityTableModel()
        {
            // The order of the collection does not matter, since the rows are sorted right after
            // with the shared comparator.
            final Collection queryCollection = project.GetQueries(null).GetValues(1);
            mData = new Vector();
            for(final Iterator it = queryCollection.iterator(); it.hasNext();)
                mData.add(new PriorityRow((Query)it.next()));
            Collections.sort(mData, comparator);
        }
        public PriorityRow GetObjectAtRow(final int row)
        {
            // Returns null when there is no data, so callers on an empty model get null.
            if( mData == null )
                return null;
            return (PriorityRow)mData.get(row);
        }
        public Class getColumnClass(int c)
        {
            // Boolean makes JTable draw a check box, String holds the name, and every other column
            // reports Integer so the Number renderer draws it.
            if( c == 0 )
                return Boolean.class;
            if( c== 1 )
                return String.class;
            return Integer.class;
        }
        public String getColumnName(int column)
        {
            return columnNames[column];
        }
        public int getColumnCount()
        {
            return columnNames.length;
        }
        public int getRowCount()
        {
            return mData == null ? 0 : mData.size();
        }
        public Object getValueAt(int row, int col)
        {
            // An empty model returns null for any cell.
            if( mData == null || mData.size()== 0  )
                return null;
            PriorityRow cr = (PriorityRow)mData.get(row);
            switch(col)
            {
                case 0: return cr.selected;
                case 1: return cr.query.GetName();
                case 2: return cr.query.GetPriority();
                case 3: return cr.scalePriority;
                case 4: return cr.globalVolume;
                case 5: return cr.newPriority;
            }
            return null;
        }
        public Vector GetData()
        {
            // Returns the live Vector, not a copy; callers iterate, sort and edit rows through it,
            // and their changes show on the next repaint.
            return mData;
        }
    }
}
