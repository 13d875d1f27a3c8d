/*
 * Lets the user refresh the priorities of a project's existing queries from Google Suggest and
 * then write the chosen ones back. getPanel must run first, because it creates the buttons and,
 * through createTable, the table that every later method and listener uses. The fetch button
 * starts a background thread. That thread walks every row, calls the inherited fetchPriority,
 * advances the shared progress panel and re-sorts the rows. The update button copies the
 * priorities of rows whose check column is set onto the matching Query objects and saves them
 * through the project in one batch.
 */
package com.evdevel.awebrank.ui.keywordresearch.googlesuggest;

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

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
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

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;

public class GoogleSuggestPriorityProvider extends GoogleSuggestProvider
{

    private JButton fetchButton;
    private JButton updateButton;
    private SuggestionTableModel tableModel;
    private SuggestionComparator comparator;
    /**
     * Query set taken once in the constructor; findQuery looks keywords up here instead of asking
     * the project again.
     */
    private QueryResultSet queries;

    public GoogleSuggestPriorityProvider(Project project, KeywordAPIResearchTool tool)
    {
        super(project, tool);
        queries = project.GetQueries(null);
    }

    /**
     * The progress panel calls this with false when a fetch starts and with true when it stops, so
     * the buttons and table are locked while a fetch runs. It dereferences the buttons, so
     * getPanel must have built them first.
     */
    @Override
    protected void setControlsEnabled(boolean mode)
    {
        fetchButton.setEnabled(mode);
        updateButton.setEnabled(mode);
        suggestionTable.setEnabled(mode);
        closeButton.setEnabled(mode);
    }

    private void createTable()
    {
        // Sort column 1 selects the priority branch of SuggestionComparator, which puts higher
        // priorities first when ascending; for example, rows with priorities 2 and 5 are ordered
        // 5, then 2.
        comparator = new SuggestionComparator();
        comparator.setSortColumn(1);
        comparator.setAscending(true);
        // Passing true adds the leading check-box column, so view column 0 holds the selection
        // flag and column 1 holds the keyword.
        tableModel = new SuggestionTableModel(true);

        // Each existing query becomes one row, pre-selected by the Suggestion constructor, and
        // carries the priority the query already has.
        Collection col = project.GetQueries(null).GetValues(1);
        Vector data = new Vector();
        for (Iterator i = col.iterator(); i.hasNext();) {
			Query q = (Query) i.next();
			data.add(new Suggestion(q.GetName(), q.GetPriority()));
		}
        Collections.sort(data, comparator);
        // The model's vector is replaced directly; the JTable is only created afterwards, so no
        // change event has to be fired here.
        tableModel.mData = data;

        suggestionTable = new JTable(tableModel);
        // Pins the check-box column to exactly 20 pixels by setting the same maximum and minimum
        // width.
        suggestionTable.getTableHeader().getColumnModel().getColumn(0).setMaxWidth(20);
        suggestionTable.getTableHeader().getColumnModel().getColumn(0).setMinWidth(20);
        suggestionTable.addMouseListener(new SelectionPopupListener());
        suggestionTable.setDefaultRenderer(Number.class, new NumberRenderer());
        suggestionTable.setIntercellSpacing(new Dimension(0, 1));
        HeaderRenderer headerRenderer = new HeaderRenderer(comparator);
        suggestionTable.getTableHeader().setDefaultRenderer(headerRenderer);
        suggestionTable.getTableHeader().addMouseListener(new HeaderClickListener());
        UserInterface.setupTable(suggestionTable);
        // A left click in column 0 flips that row's selected flag. rowAtPoint returns -1 below the
        // last row, and that case is ignored. The view row is used directly as the index into the
        // model's data.
        suggestionTable.addMouseListener(new MouseAdapter()
        {
            public void mouseClicked(MouseEvent e)
            {
                if (e.getButton() != MouseEvent.BUTTON1)
                    return;
                int col = suggestionTable.columnAtPoint(e.getPoint());
                if (col != 0)
                    return;
                int row = suggestionTable.rowAtPoint(e.getPoint());
                if (row == -1)
                    return;
                Suggestion s = (Suggestion) tableModel.GetData().get(row);
                s.selected = !s.selected;
                suggestionTable.repaint();
            }
        });
        suggestionTable.setShowVerticalLines(false);
    }

    public String getTitle()
    {
        return UserInterface.GetSimpleResource("google.suggest.priority");
    }

    public JPanel getPanel()
    {
        JPanel mainPanel = new JPanel(new BorderLayout());
        updateButton = new JButton(UserInterface.GetSimpleResource("update.priority.selected"));
        updateButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent arg0)
            {
                updateQueryPriorities();
                researchTool.Close();
            }
        });
        fetchButton = new JButton(UserInterface.GetSimpleResource("get.prio.suggest"));
        fetchButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent arg0)
            {
                fetchPriorities();
            }
        });
        closeButton = new JButton(UserInterface.cancelLabel);
        closeButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e)
            {
                researchTool.Close();
            }
        });
        JPanel btnPanel = new JPanel(new FlowLayout());
        btnPanel.add(fetchButton);
        btnPanel.add(Box.createHorizontalStrut(20));
        btnPanel.add(updateButton);
        btnPanel.add(closeButton);
        // createTable assigns suggestionTable, so it must run before the scroll pane below wraps
        // that table.
        createTable();

        JPanel southPanel = new JPanel(new BorderLayout(3, 3));
        southPanel.add(btnPanel, BorderLayout.SOUTH);
        // The progress panel sits above the buttons and stays hidden until a fetch calls Show.
        southPanel.add(progressPanel, BorderLayout.NORTH);

        mainPanel.add(southPanel, BorderLayout.SOUTH);
        mainPanel.add(new CustomScrollPane(suggestionTable), BorderLayout.CENTER);
        return mainPanel;
    }

    /**
     * Acts on the rows highlighted in the table, not on the check-box state; the popup's select
     * and deselect items use it.
     */
    private void setSelectedRows(boolean flag)
    {
        int rows[] = suggestionTable.getSelectedRows();
        if (rows == null)
            return;
        for (int i = 0; i < rows.length; i++)
            ((Suggestion) tableModel.GetData().get(rows[i])).selected = flag;

        suggestionTable.repaint();
    }

    private void setAllSelected(boolean flag)
    {
        // The flag is assigned in the loop's update clause, so the loop body is empty; every row
        // gets the same value.
        for (Iterator i = tableModel.GetData().iterator(); i.hasNext(); ((Suggestion) i.next()).selected = flag) ;
        suggestionTable.repaint();
    }

    /**
     * Sorts the model's vector in place and fires a full data change, so the displayed rows follow
     * the new order.
     */
    private void sortSuggestions()
    {
        Collections.sort(tableModel.GetData(), comparator);
        tableModel.fireTableDataChanged();
        suggestionTable.repaint();
    }

    /**
     * Before the thread starts, this sets fetching so that hasUnsavedChanges reports true. It then
     * switches the bar to determinate with one step per row, and Show disables the controls. For
     * example, 40 rows give a maximum of 40, which the bar reaches after the last row.
     */
    private void fetchPriorities()
    {
        fetching = true;
        progressPanel.mProgressBar.setIndeterminate(false);
        progressPanel.mProgressBar.setValue(0);
        progressPanel.mProgressBar.setMaximum(tableModel.GetData().size());
        progressPanel.Show();

        (new GroupThread() {

            public void run()
            {
                Suggestion selSug;
                int i;
                try {
                    i = 0;
                    // Every row is fetched, whether checked or not. Each row gets what
                    // fetchPriority returns: 0 when Google has suggestions for the shortened
                    // keyword, -1 when none come back.
                    for (Iterator iter = tableModel.GetData().iterator(); iter.hasNext();) {
                        selSug = (Suggestion) iter.next();
                        progressPanel.SetMessage(
                            LocalizedStrings.format(
                                Application.GetResourceBundle(),
                                "retrieving.information.for",
                                selSug.keyword.toString()),
                            "");
                        selSug.priority = fetchPriority(selSug.keyword);
                        progressPanel.mProgressBar.setValue(++i);
                    }
                    // Re-sorts with the current comparator once all priorities are in, then hides
                    // the panel and re-enables the controls.
                    sortSuggestions();
                    progressPanel.StopCrawling();
                } catch (Exception e) {
                    Application.log(Level.INFO, "Error occured while accessing Google Suggest API", e);
                    JOptionPane.showMessageDialog(
                        researchTool,
                        UserInterface.GetSimpleResource("adwords.conf.invalid"),
                        UserInterface.GetSimpleResource("warning"),
                        JOptionPane.WARNING_MESSAGE);
                    progressPanel.StopCrawling();
                }
            }

        }).start();
    }

    private void updateQueryPriorities()
    {
        ArrayList modifiedQueries = new ArrayList();
        for (Iterator iter = tableModel.GetData().iterator(); iter.hasNext();) {
            Suggestion s = (Suggestion) iter.next();
            if (s.selected) {
                Query q = findQuery(s.keyword);
                q.SetPriority((int) s.priority);
                // Each changed Query is wrapped in a ProjectComponent keyed by its ID, so the
                // project saves them all in one UpdateQueries call. Nothing is sent when no row is
                // checked.
                ProjectComponent pq = new ProjectComponent(q.GetID(), -1);
                pq.value = q;
                modifiedQueries.add(pq);
            }
        }
        if (modifiedQueries.size() > 0)
            project.UpdateQueries(modifiedQueries);
    }

    /**
     * Looks the keyword up in the set cached by the constructor and returns null when that set is
     * null.
     */
    private Query findQuery(String s)
    {
        if (queries == null)
            return null;
        else
            return queries.GetQuery(s);
    }

    /**
     * Header column n maps to comparator column n - 1 because of the check-box column; a click on
     * column 0 changes nothing.
     */
    class HeaderClickListener extends MouseAdapter
    {

        public void mouseClicked(MouseEvent e)
        {
            // Button 1 is the left mouse button.
            if (e.getButton() != 1)
                return;
            JTableHeader tableHeader = (JTableHeader) e.getSource();
            int col = tableHeader.columnAtPoint(e.getPoint());
            if (col == 0)
                return;
            comparator.setSortColumn(col - 1);
            sortSuggestions();
            tableHeader.repaint();
        }
    }

    /**
     * Checks both press and release because platforms differ in which event is the popup trigger.
     */
    class SelectionPopupListener extends MouseAdapter
    {

        public void mousePressed(MouseEvent e)
        {
            if (e.isPopupTrigger())
                showPopupMenu(e);
        }

        public void mouseReleased(MouseEvent e)
        {
            if (e.isPopupTrigger())
                showPopupMenu(e);
        }

        private void showPopupMenu(MouseEvent e)
        {
            JPopupMenu popupMenu = new JPopupMenu();
            JMenuItem selectItem = new JMenuItem(UserInterface.GetSimpleResource("button.select"));
            selectItem.addActionListener(new ActionListener() {

                public void actionPerformed(ActionEvent e)
                {
                    setSelectedRows(true);
                }
            });
            popupMenu.add(selectItem);
            JMenuItem deselectItem = new JMenuItem(UserInterface.GetSimpleResource("deselect"));
            deselectItem.addActionListener(new ActionListener() {

                public void actionPerformed(ActionEvent e)
                {
                    setSelectedRows(false);
                }
            });
            popupMenu.add(deselectItem);
            popupMenu.addSeparator();
            JMenuItem selAllItem = new JMenuItem(UserInterface.GetSimpleResource("sel.all"));
            selAllItem.addActionListener(new ActionListener() {

                public void actionPerformed(ActionEvent e)
                {
                    setAllSelected(true);
                }
            });
            popupMenu.add(selAllItem);
            JMenuItem selNoneItem = new JMenuItem(UserInterface.GetSimpleResource("sel.none"));
            selNoneItem.addActionListener(new ActionListener() {

                public void actionPerformed(ActionEvent e)
                {
                    setAllSelected(false);
                }
            });
            popupMenu.add(selNoneItem);
            popupMenu.show(e.getComponent(), e.getX(), e.getY());
        }
    }

    /**
     * Draws header cells with the table header's colours and font and the look-and-feel header
     * border. The column the comparator sorts by gets an icon chosen by isAscending. Comparator
     * sort column k is drawn on header column k + 1.
     */
    class HeaderRenderer extends DefaultTableCellRenderer
    {

        /**
         * The border is read from UIManager once, when the renderer is created.
         */
        private final Border kHeaderBorder = UIManager.getBorder("TableHeader.cellBorder");
        private ColumnComparator mComparator;

        public HeaderRenderer(ColumnComparator comparator)
        {
            setHorizontalAlignment(HeaderRenderer.CENTER);
            setHorizontalTextPosition(HeaderRenderer.LEFT);
            mComparator = comparator;
        }

        public Component getTableCellRendererComponent(
            JTable table,
            Object value,
            boolean isSelected,
            boolean hasFocus,
            int row,
            int column)
        {
            JTableHeader jtableheader = table.getTableHeader();
            if (jtableheader != null) {
                setForeground(jtableheader.getForeground());
                setBackground(jtableheader.getBackground());
                setFont(jtableheader.getFont());
            }
            if (mComparator.getSortColumn() + 1 == column)
                setIcon(mComparator.isAscending() ? UserInterface.getGotoIcon() : UserInterface.getOkIcon());
            else
                setIcon(null);
            setText(value != null ? value.toString() : "");
            setBorder(kHeaderBorder);
            return this;
        }
    }

}
