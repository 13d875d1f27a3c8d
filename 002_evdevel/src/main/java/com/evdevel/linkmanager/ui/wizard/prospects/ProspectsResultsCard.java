/*
 * Runs the prospect search for the settings chosen on the first card and shows each found site as
 * a ticked table row. getPanel starts a new search each time it is called; the search runs on a
 * GroupThread that calls project.searchProspects for every keyword and engine pair, and hands rows
 * to the table through invokeLater so the model only changes on the event thread. The searchThread
 * field both marks a running search and identifies the current one: each thread checks it against
 * itself, so a superseded thread stops and its late rows are dropped. isCompleted passes the
 * ticked URLs to the shared ProspectsWizardStep.
 */
package com.evdevel.linkmanager.ui.wizard.prospects;

import com.evdevel.AbstractApplication;
import com.evdevel.GroupThread;
import com.evdevel.linkmanager.project.Project;
import com.evdevel.ui.contexthelp.LinkList;
import com.evdevel.ui.wizard.StepByStepWizard;
import com.evdevel.ui.wizard.WizardStep;
import com.evdevel.util.LocalizedStrings;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.ResourceBundle;
import java.util.logging.Level;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;

/**
 * Second card of the gather-prospects wizard: each time it is shown it searches every chosen
 * keyword on every chosen search engine (off the event thread, with the wizard's buttons off) and
 * lists each site found once, ticked; the user keeps the ticked ones.
 */
public class ProspectsResultsCard implements WizardStep
{
    private final ResourceBundle bundle = AbstractApplication.GetResourceBundle();

    /**
     * Shared wizard state: source of keywords, engines and maximum results, and receiver of the
     * chosen URLs.
     */
    private final ProspectsWizardStep model;

    private final Project project;

    private final ResultsModel resultsModel = new ResultsModel();

    /**
     * Starts as a single space so the label keeps a line's height before any status text arrives.
     */
    private final JLabel statusLabel = new JLabel(" ");

    private JPanel panel;

    /** Raised by cancelSearch; the running search stops before its next query. */
    private volatile boolean cancelled;

    /** The search running now, null when none. */
    private volatile Thread searchThread;

    public ProspectsResultsCard(ProspectsWizardStep model, Project project)
    {
        this.model = model;
        this.project = project;
    }

    /**
     * Stops the running search, if any; the results found so far stay listed.
     */
    public void cancelSearch()
    {
        // searchThread is left as it is, so the running thread still sees itself as current, ends
        // its loop and runs its final step, which re-enables the wizard buttons and shows the
        // count.
        cancelled = true;
    }

    private void startSearch()
    {
        // Setting cancelled here is not what stops an older thread, since the flag is cleared
        // again below; the older thread stops because searchThread no longer points to it.
        cancelSearch();
        resultsModel.clear();
        final String[] keywords = model.getKeywords();
        final String[] engines = model.getSearchEngines();
        final int maxResults = model.getMaxResults();
        // The buttons stay off until the final step of the current search turns them back on.
        setWizardButtonsEnabled(false);
        cancelled = false;
        // searchThread must be assigned before start(), otherwise the new thread's first
        // searchThread == this test would fail and it would search nothing.
        searchThread = new GroupThread()
        {
            @Override
            public void run()
            {
                HashSet seen = new HashSet();
                for (int k = 0; k < keywords.length && !cancelled && searchThread == this; k++)
                {
                    for (int e = 0; e < engines.length && !cancelled && searchThread == this; e++)
                    {
                        showStatus(LocalizedStrings.format(bundle, "prospects.searching", keywords[k], engines[e]));
                        ArrayList urls;
                        try
                        {
                            // Runs on this worker thread; one pair's failure is logged and
                            // skipped, and the remaining pairs are still searched.
                            urls = project.searchProspects(keywords[k], engines[e], maxResults);
                        }
                        catch (Exception ex)
                        {
                            AbstractApplication.log(Level.INFO, "Prospect search failed: " + engines[e] + " / "
                                    + keywords[k], ex);
                            continue;
                        }
                        // A null result, or results arriving after a cancel or a newer search, add
                        // no rows.
                        if (urls == null || cancelled || searchThread != this)
                            continue;
                        final ArrayList rows = new ArrayList();
                        for (int i = 0; i < urls.size(); i++)
                        {
                            String url = (String) urls.get(i);
                            if (seen.add(url.toLowerCase()))
                                rows.add(new Object[] { Boolean.TRUE, url, keywords[k], engines[e] });
                        }
                        // The thread is captured so the queued code can check, when it runs on the
                        // event thread, that this search is still current.
                        final Thread self = this;
                        SwingUtilities.invokeLater(new Runnable()
                        {
                            public void run()
                            {
                                if (searchThread == self)
                                    resultsModel.addRows(rows);
                            }
                        });
                    }
                }
                // Runs whether the loops finished or stopped early; only the current search clears
                // searchThread, which lets isCompleted succeed again.
                final Thread self = this;
                SwingUtilities.invokeLater(new Runnable()
                {
                    public void run()
                    {
                        if (searchThread != self)
                            return;
                        searchThread = null;
                        statusLabel.setText(LocalizedStrings.format(bundle, "prospects.found",
                                Integer.valueOf(resultsModel.getRowCount())));
                        setWizardButtonsEnabled(true);
                    }
                });
            }
        };
        searchThread.start();
    }

    private void showStatus(final String text)
    {
        SwingUtilities.invokeLater(new Runnable()
        {
            public void run()
            {
                statusLabel.setText(text);
            }
        });
    }

    /**
     * The wizard may not be known yet, in which case the buttons are left as they are.
     */
    private void setWizardButtonsEnabled(boolean enabled)
    {
        StepByStepWizard wizard = model.getWizard();
        if (wizard != null)
            wizard.setButtonsEnabled(enabled);
    }

    /**
     * Completed when the search is over and at least one site is ticked; the ticked URLs then go
     * to the wizard's model.
     */
    public boolean isCompleted()
    {
        // While a search runs the card is never complete, and getMessage then chooses the "search
        // running" text by the same test.
        if (searchThread != null)
            return false;
        ArrayList chosen = resultsModel.getChosenUrls();
        // The model receives the list on every check, including an empty one, so it always holds
        // the latest ticks.
        model.setChosenUrls(chosen);
        return !chosen.isEmpty();
    }

    public Object getMessage()
    {
        return LocalizedStrings.getString(bundle, searchThread != null ? "prospects.search.running" : "prospects.none.selected");
    }

    public int getMessageType()
    {
        return JOptionPane.WARNING_MESSAGE;
    }

    public String getMessageTitle()
    {
        return LocalizedStrings.getString(bundle, "warning");
    }

    public boolean isVisible()
    {
        return true;
    }

    public void onActivate()
    {
    }

    /**
     * The wizard asks for the panel each time it moves to this card: the search starts again
     * with the settings of the first card.
     */
    public JPanel getPanel()
    {
        if (panel == null)
        {
            JTable table = new JTable(resultsModel);
            // Keeps the ticked column narrow, since it only holds the check box.
            table.getColumnModel().getColumn(0).setMaxWidth(40);
            panel = new JPanel(new BorderLayout(0, 6));
            panel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
            panel.add(new JScrollPane(table), BorderLayout.CENTER);
            panel.add(statusLabel, BorderLayout.SOUTH);
        }
        // Called on every visit, so each return to this card clears the table and searches again
        // with the current settings.
        startSearch();
        return panel;
    }

    public String getTitle()
    {
        return LocalizedStrings.getString(bundle, "update.key.se.title");
    }

    public String getDescription()
    {
        return LocalizedStrings.getString(bundle, "prospects.results.desc");
    }

    public String getHelpText()
    {
        return "prospects";
    }

    /** Always shown. */
    public boolean isLastPage()
    {
        return true;
    }

    public void setActive(boolean active)
    {
    }

    public LinkList getHelpContext()
    {
        return null;
    }

    public Icon getIcon()
    {
        return null;
    }

    /**
     * Rows of { Boolean ticked, String url, String keyword, String search engine }.
     */
    private class ResultsModel extends AbstractTableModel
    {
        private final ArrayList rows = new ArrayList();

        private final String[] columns = { "", LocalizedStrings.getString(bundle, "url.text"),
                LocalizedStrings.getString(bundle, "prospects.keyword"), LocalizedStrings.getString(bundle, "prospects.engine") };

        /**
         * Fires a full data change so the table drops all rows at once.
         */
        void clear()
        {
            rows.clear();
            fireTableDataChanged();
        }

        void addRows(ArrayList newRows)
        {
            // Without this early return an empty batch would fire an insert with first > last,
            // e.g. first 5 and last 4.
            if (newRows.isEmpty())
                return;
            int first = rows.size();
            rows.addAll(newRows);
            fireTableRowsInserted(first, rows.size() - 1);
        }

        ArrayList getChosenUrls()
        {
            ArrayList urls = new ArrayList();
            for (int i = 0; i < rows.size(); i++)
            {
                Object[] row = (Object[]) rows.get(i);
                if (((Boolean) row[0]).booleanValue())
                    urls.add(row[1]);
            }
            return urls;
        }

        public int getRowCount()
        {
            return rows.size();
        }

        public int getColumnCount()
        {
            return columns.length;
        }

        @Override
        public String getColumnName(int column)
        {
            return columns[column];
        }

        @Override
        public Class getColumnClass(int column)
        {
            // Reporting Boolean for column 0 makes JTable show and edit that column as a check
            // box.
            return column == 0 ? Boolean.class : String.class;
        }

        @Override
        public boolean isCellEditable(int row, int column)
        {
            // Only the tick can be changed; URL, keyword and engine are read-only.
            return column == 0;
        }

        public Object getValueAt(int row, int column)
        {
            return ((Object[]) rows.get(row))[column];
        }

        @Override
        public void setValueAt(Object value, int row, int column)
        {
            ((Object[]) rows.get(row))[column] = value;
            // The new Boolean replaces the tick that getChosenUrls reads.
            fireTableCellUpdated(row, column);
        }
    }
}
