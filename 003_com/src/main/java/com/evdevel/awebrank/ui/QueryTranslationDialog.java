/*
 * Shows a modal table of search queries in which the user picks rows, fetches a translation for
 * each picked query from a chosen translation source over HTTP, reviews the results, can export
 * the table to CSV, and on OK writes the translations back onto the queries. Each query is wrapped
 * in a QueryRow held in mModel; the table model reads those rows by index, and the background
 * TranslationTask and the popup actions write into them. The task also reads the three combo boxes
 * of the outer dialog. BuildModel must run before BuildPanel, and LoadPrefs runs last so the saved
 * choices land in combos that are already filled.
 */
package com.evdevel.awebrank.ui;

import com.evdevel.AbstractApplication;
import com.evdevel.GroupThread;
import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.SearchEngineRegistry;
import com.evdevel.awebrank.prefs.ReportPreferencesPanel;
import com.evdevel.awebrank.project.Project;
import com.evdevel.awebrank.reports.ReportUtils;
import com.evdevel.awebrank.searchengine.ITranslationSource;
import com.evdevel.awebrank.searchengine.Query;
import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.ui.CustomScrollPane;
import com.evdevel.ui.JCombo;
import com.evdevel.ui.UiUtils;
import com.evdevel.util.HttpUtil;
import com.evdevel.util.LocalizedStrings;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.BufferedReader;
import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.logging.Level;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JProgressBar;
import javax.swing.JTable;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumn;

/**
 * Holds the query wrappers, the controls and the preference keys shared by all the inner classes.
 * It is modal, so the caller's thread waits in the constructor until the dialog is hidden.
 */
public class QueryTranslationDialog extends JDialog {
    /**
     * Writes the current table to a CSV file the user chooses, remembering the last export folder
     * in application storage under "QTLastExportPath".
     */
    class ExportToCSV extends AbstractAction {

        public void actionPerformed(ActionEvent e) {
            // Starts in the last folder used for export, or in the user's home folder the first
            // time.
            String lPrevDir = Application.GetStorage().getString("QTLastExportPath", System.getProperty("user.home"));
            JFileChooser lFchooser = new JFileChooser(lPrevDir);
            if (lFchooser.showSaveDialog(QueryTranslationDialog.this) != JFileChooser.APPROVE_OPTION) {
                return;
            }
            File lFileToExport = lFchooser.getSelectedFile();
            // Stops when no file was chosen or a folder was picked, so nothing is written.
            if (lFileToExport == null) {
                return;
            }
            if (lFileToExport != null && lFileToExport.isDirectory()) {
                return;
            }
            // Adds the configured CSV extension only when the name has no dot at all, so "report"
            // becomes "report." plus that extension, while "report.txt" is kept as it is.
            if (lFileToExport.getName().indexOf('.') == -1) {
                lFileToExport = new File(lFileToExport.getAbsolutePath() + '.' + ReportPreferencesPanel
                        .getCsvFileExtension());
            }
            // Asks before replacing an existing file, and any answer other than Yes cancels the
            // export.
            if (lFileToExport.exists()) {
                int lRet = JOptionPane.showConfirmDialog(QueryTranslationDialog.this, LocalizedStrings.getString
                        (AbstractApplication.getResourceBundle(), "file.overwrite"), LocalizedStrings.getString
                        (AbstractApplication.getResourceBundle(), "warning"), JOptionPane.YES_NO_OPTION, JOptionPane
                        .WARNING_MESSAGE);
                if (lRet != JOptionPane.YES_OPTION) {
                    return;
                }
            }
            // The folder is saved only after every check has passed, so a cancelled export does
            // not change the remembered path.
            String newDir = lFileToExport.getParentFile().getAbsolutePath();
            Application.GetStorage().setString("QTLastExportPath", newDir);
            UiUtils.exportTableToCsv(mQueriesTable, lFileToExport, ReportUtils.csvSeparator(), new int[]{0, 3});
        }
    }

    /**
     * Right-click menu for the table with revert, select and deselect actions. Each action works
     * on all highlighted table rows, not on the checkbox state.
     */
    class TablePopupListener extends MouseAdapter {
        /**
         * Listens to both press and release because Swing reports the popup trigger on different
         * events on different platforms.
         */
        public void mousePressed(MouseEvent e) {
            showPopup(e);
        }

        public void mouseReleased(MouseEvent e) {
            showPopup(e);
        }

        private void showPopup(MouseEvent e) {
            if (e.isPopupTrigger()) {
                int row = mQueriesTable.rowAtPoint(e.getPoint());
                // Right-clicking an unhighlighted row replaces the highlight with that row alone.
                // Right-clicking a row that is already highlighted keeps a multi-row highlight, so
                // the action applies to all of those rows.
                if (!mQueriesTable.isRowSelected(row)) {
                    mQueriesTable.getSelectionModel().setSelectionInterval(row, row);
                }

                JPopupMenu popupMenu = new JPopupMenu();


                JMenuItem revert =
                        new JMenuItem(LocalizedStrings.getString(mStrBundle, "revert.translation"));
                revert.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        int[] rows = mQueriesTable.getSelectedRows();
                        if (rows == null || rows.length == 0) {
                            return;
                        }
                        for (int i = 0; i < rows.length; i++) {
                            // Table row indices are used directly as positions in mModel, because
                            // the table model reads mModel by the same index.
                            QueryRow modelRow = (QueryRow) mModel.get(rows[i]);
                            // Throws away the fetched text and restores the translation stored on
                            // the query, or an empty string when it has none. The query itself is
                            // not changed.
                            modelRow.setTranslation
                                    (modelRow.getQuery().GetTranslation() != null ?
                                            modelRow.getQuery().GetTranslation() :
                                            "");
                        }
                        // Repaints the whole table so the reverted text shows.
                        Finished();
                    }
                });
                popupMenu.add(revert);

                JMenuItem select =
                        new JMenuItem(LocalizedStrings.getString(mStrBundle, "button.select"));
                select.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        int[] rows = mQueriesTable.getSelectedRows();
                        if (rows == null || rows.length == 0) {
                            return;
                        }
                        for (int i = 0; i < rows.length; i++) {
                            QueryRow modelRow = (QueryRow) mModel.get(rows[i]);
                            // Ticks the checkbox of each highlighted row so DoTranslate will
                            // include it.
                            modelRow.setSelected(true);
                        }
                        Finished();
                    }
                });
                popupMenu.add(select);

                JMenuItem deselect =
                        new JMenuItem(LocalizedStrings.getString(mStrBundle, "deselect"));
                deselect.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        int[] rows = mQueriesTable.getSelectedRows();
                        if (rows == null || rows.length == 0) {
                            return;
                        }
                        for (int i = 0; i < rows.length; i++) {
                            QueryRow modelRow = (QueryRow) mModel.get(rows[i]);
                            // Unticks the checkbox of each highlighted row so DoTranslate will
                            // skip it.
                            modelRow.setSelected(false);
                        }
                        Finished();
                    }
                });
                popupMenu.add(deselect);

                popupMenu.show(e.getComponent(), e.getX(), e.getY());
            }
        }
    }

    /**
     * Makes the header cells take the table header's colours and the look-and-feel's header cell
     * border.
     */
    static class HeaderRender extends DefaultTableCellRenderer {
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
                                                       int row, int column) {
            Component comp = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
            JTableHeader header = table.getTableHeader();
            setForeground(header.getForeground());
            setBackground(header.getBackground());
            setBorder(kHeaderBorder);
            return comp;
        }
    }

    /**
     * Modal progress window for one translation run. Its Cancel button hides it and sets the
     * task's cancel flag. While it is showing, it blocks DoTranslate, but the task thread keeps
     * running.
     */
    class ProgressDialog extends JDialog {
        private JProgressBar mProgressBar;
        private JLabel mProgressLabel;
        private JLabel mInfo;
        private JButton mCancel;
        /**
         * The task to stop when the user presses Cancel in this window.
         */
        private TranslationTask mRunner;

        public ProgressDialog(TranslationTask runner) {
            super(QueryTranslationDialog.this, LocalizedStrings.getString(mStrBundle, "kw.analysis.pr"), true);
            mRunner = runner;
            BuildPanel();
        }

        /**
         * Hiding comes first so the modal Show call in DoTranslate returns at once, before the
         * task thread notices the flag.
         */
        private void StopTranslating() {
            setVisible(false);
            mRunner.cancel();
        }

        private void BuildPanel() {
            JPanel contentPane = (JPanel) this.getContentPane();
            contentPane.setLayout(new BorderLayout(3, 3));
            contentPane.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

            // add central panel
            {
                JPanel panel = new JPanel(new GridBagLayout());
                GridBagConstraints gc = new GridBagConstraints();
                gc.insets = new Insets(3, 0, 3, 0);
                gc.gridx = 0;
                gc.gridy = 0;
                gc.weightx = 1;
                gc.fill = GridBagConstraints.HORIZONTAL;

                mProgressLabel = new JLabel();
                mInfo = new JLabel();
                mProgressBar = new JProgressBar();

                // Stacks three full-width rows: the main message, the bar, and the "i of n"
                // counter.
                panel.add(mInfo, gc);
                gc.gridy++;
                panel.add(mProgressBar, gc);
                gc.gridy++;
                panel.add(mProgressLabel, gc);
                contentPane.add(panel, BorderLayout.CENTER);
            }

            // build bottom panel
            {
                mCancel = new JButton(UserInterface.GetSimpleResource("o.t"));
                JPanel panel = new JPanel(new FlowLayout());
                panel.add(mCancel);
                mCancel.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        StopTranslating();
                    }
                });
                contentPane.add(panel, BorderLayout.SOUTH);
            }
        }

        /**
         * Because the dialog is modal, setVisible blocks until StopTranslating or the task hides
         * it.
         */
        public void Show() {
            setSize(400, 200);
            setLocationRelativeTo(QueryTranslationDialog.this);
            setVisible(true);
        }

        public void SetMessage(String mainMessage, String progressMsg) {
            mProgressLabel.setText(progressMsg);
            mInfo.setText(mainMessage);
        }

        /**
         * DoTranslate sets this to the number of selected queries before the task starts.
         */
        public void SetMax(int val) {
            mProgressBar.setMaximum(val);
        }

        public void SetValue(int val) {
            mProgressBar.setValue(val);
        }
    }

    /**
     * Background worker that fetches one translation per selected row, in list order, with a
     * ten-second pause between requests. The cancelled flag is set from the UI thread and checked
     * during each pause and after each fetch.
     */
    class TranslationTask extends GroupThread {
        /**
         * The QueryRow objects picked by DoTranslate, in table order.
         */
        private ArrayList queries;
        private boolean cancelled;
        /**
         * Must be set through setDialog before start, because run reports progress through it from
         * its first line.
         */
        private ProgressDialog dialog;

        public TranslationTask(ArrayList queries) {
            this.queries = queries;
        }

        public void setDialog(ProgressDialog dialog) {
            this.dialog = dialog;
        }

        public void run() {
            // Source and languages are read once, when the run starts, so changing the combos
            // during a run has no effect on it.
            ITranslationSource source = (ITranslationSource) mTranslationSource.getSelectedItem();
            String langKeyword = (String) mKeywordLanguage.getSelectedItem();
            String langTranslate = (String) mTranslationLanguage.getSelectedItem();

            dialog.SetValue(0);
            for (int i = 0; i < queries.size(); i++) {
                // The first request goes out at once, and each later one waits ten one-second
                // sleeps. With 3 queries this adds about 20 seconds of waiting. Checking the flag
                // each second means a cancel takes effect within about a second.
                if (i != 0) {
                    // The bar shows how many queries are done before the pause, so with 3 queries
                    // it reads 1 and then 2 while waiting.
                    dialog.SetValue(i);

                    for (int s = 0; s < 10; s++) {
                        dialog.SetMessage(
                                LocalizedStrings.getString(mStrBundle, "sleep.between.requests"),
                                LocalizedStrings.format(mStrBundle, "progress.translate1",
                                        String.valueOf(i), String.valueOf(queries.size())));
                        if (cancelled) {
                            return;
                        }
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            // ignore
                        }
                    }
                }
                QueryRow modelRow = (QueryRow) queries.get(i);
                dialog.SetMessage(
                        LocalizedStrings.format(mStrBundle, "progress.translate", modelRow.getQuery().GetName()),
                        LocalizedStrings.format(mStrBundle, "progress.translate1",
                                String.valueOf(i), String.valueOf(queries.size())));

                try {
                    // The source builds the request URL from the query and the two language codes.
                    URL url = new URL(source.GetURL(modelRow.getQuery(), langKeyword, langTranslate));
                    // Fetches the response as UTF-8 through the application's default proxy
                    // settings, passing the fixed browser-style identification string.
                    BufferedReader reader = HttpUtil.fetchReaderWithAgent(
                            url, 30000, 1, "utf-8", Application.GetDefaultProxySettings(),
                            "Mozilla/5.0 (Windows; U; Windows NT 5.1; en-US; rv:1.8.1.1) Gecko/20061204 Firefox/2.0.0.1");

                    StringBuffer buf = new StringBuffer();
                    String line;
                    // Joins the lines with no separator, so line breaks in the response are
                    // dropped before the source parses it.
                    while ((line = reader.readLine()) != null) {
                        buf.append(line);
                    }
                    reader.close();

                    // A result that arrives after cancel is thrown away rather than stored in the
                    // row.
                    if (cancelled) {
                        return;
                    }
                    // The source pulls the translated text out of the raw response. The row
                    // changes, but the Query does not until OK.
                    modelRow.setTranslation(source.GetTranslation(buf.toString()));
                    dialog.SetValue(i);
                } catch (Exception e) {
                    Application.log(Level.INFO, "Could not retrieve translation for " + modelRow.getQuery().GetName(), e);
                }
            }
            // On normal completion the task hides the progress window itself, which lets
            // DoTranslate return, and then refreshes the table.
            dialog.setVisible(false);
            Finished();
        }

        /**
         * Called by ProgressDialog.StopTranslating. It only sets the flag and refreshes the table,
         * so the thread ends at its next check, and the rows it filled before that keep their
         * results.
         */
        public void cancel() {
            cancelled = true;
            Finished();
        }
    }

    /**
     * Displays a language code as its localized name, looked up as "language." plus the code in
     * the search engine registry's bundle. The combo items themselves stay as codes.
     */
    static class LanguageRenderer extends DefaultListCellRenderer {
        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
            Component c = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
            String lang = (String) value;
            setText(LocalizedStrings.getString(SearchEngineRegistry.getInstance().getResourceBundle(), "language." + lang));
            return c;
        }
    }

    /**
     * Renders the Query column as the query name in the query's own colour. While the row is
     * selected the colour is left alone, so the text keeps the selection colours.
     */
    static class QueryRenderer extends DefaultTableCellRenderer {
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
                                                       int row, int column) {
            Component comp = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
            Query query = (Query) value;
            setText(query.GetName());
            if (!isSelected) {
                setForeground(query.GetColor());
            }
            return comp;
        }
    }

    /**
     * Toggles a row's checkbox when column 0 is clicked. The model has no editable cells, so this
     * listener is what makes the checkbox respond.
     */
    class CheckToggleListener extends MouseAdapter {
        public void mouseClicked(MouseEvent e) {
            if (mQueriesTable.columnAtPoint(e.getPoint()) != 0) {
                return;
            }
            int row = mQueriesTable.rowAtPoint(e.getPoint());
            // A click below the last row gives -1 and is ignored.
            if (row == -1) {
                return;
            }
            QueryRow setting = (QueryRow) mModel.get(row);
            setting.setSelected(!setting.isSelected());
            ((QueryTableModel) mQueriesTable.getModel()).fireTableDataChanged();
        }
    }

    /**
     * Shows a translation source by its source name in the source combo.
     */
    static class TranslationRenderer extends DefaultListCellRenderer {
        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
            Component c = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
            ITranslationSource source = (ITranslationSource) value;
            setText(source.GetSourceName());
            return c;
        }
    }

    /**
     * Per-query state for the dialog: a checkbox flag that is on by default and a working copy of
     * the translation. The copy starts from the query's stored translation and is written back
     * only when OK is pressed.
     */
    static class QueryRow {
        private boolean selected = true;
        private Query query;
        private String translation;

        public QueryRow(Query query) {
            this.query = query;
            // May be null when the query has no translation yet. The table shows that case as an
            // empty string.
            translation = query.GetTranslation();
        }

        public boolean isSelected() {
            return selected;
        }

        public void setSelected(boolean selected) {
            this.selected = selected;
        }

        public Query getQuery() {
            return query;
        }

        public void setQuery(Query query) {
            this.query = query;
        }

        public String getTranslation() {
            return translation;
        }

        public void setTranslation(String translation) {
            this.translation = translation;
        }
    }

    /**
     * Three read-only columns backed by mModel: the checkbox flag, the Query object, and the
     * translation text.
     */
    class QueryTableModel extends AbstractTableModel {
        public Class getColumnClass(int columnIndex) {
            // Boolean in column 0 makes JTable draw a checkbox, and Query in column 1 selects the
            // QueryRenderer registered in BuildPanel.
            return kColumnClasses[columnIndex];
        }

        public String getColumnName(int column) {
            return kColumnNames[column];
        }

        public int getColumnCount() {
            return kColumnClasses.length;
        }

        public int getRowCount() {
            return mModel.size();
        }

        public Object getValueAt(int rowIndex, int columnIndex) {
            QueryRow row = (QueryRow) mModel.get(rowIndex);
            switch (columnIndex) {
                case 0:
                    return row.isSelected();
                case 1:
                    return row.getQuery();
                case 2:
                    // A null translation shows as an empty cell.
                    return row.getTranslation() != null ? row.getTranslation() : "";
                default:
                    return null;
            }
        }
    }

    /**
     * The caller's list of Query objects, used only to build mModel.
     */
    private ArrayList mQueries;
    /**
     * QueryRow wrappers in the same order as mQueries. Table row indices point straight into this
     * list.
     */
    private ArrayList mModel;
    private JTable mQueriesTable;
    private JButton mExport, mOk, mCancel;
    private JComboBox mTranslationSource;
    private JComboBox mKeywordLanguage;
    private JComboBox mTranslationLanguage;
    private JButton mTranslate;
    private JButton mSelect;
    private Project mProject;

    /**
     * The application bundle used for all of the dialog's labels and messages.
     */
    private static ResourceBundle mStrBundle = AbstractApplication.getResourceBundle();
    /**
     * Project preference keys. The choices are saved as positions in the combos, so on reload each
     * key picks whatever item now sits at that position.
     */
    private static final String kLastSourceIndex = "LastSourceIndex";
    private static final String kKeywordLangIndex = "LastLang.KW";
    private static final String kTranslateLangIndex = "LastLang.TR";

    /**
     * The first header is empty because column 0 holds only the checkboxes.
     */
    private static final String[] kColumnNames = {
            "",
            LocalizedStrings.getString(mStrBundle, "query.title"),
            LocalizedStrings.getString(mStrBundle, "translation")
    };

    private static final Class[] kColumnClasses = {
            Boolean.class,
            Query.class,
            String.class
    };

    /**
     * Read once, when the class loads, and used by HeaderRender for every header cell.
     */
    private static final Border kHeaderBorder = UIManager.getBorder("TableHeader.cellBorder");

    /**
     * Builds the rows and controls, then shows the dialog. Because the dialog is modal, the
     * constructor returns only after OK or Cancel hides it, so the caller can read the updated
     * queries right after.
     */
    public QueryTranslationDialog(JDialog parent, ArrayList queries, Project project) {
        super(parent, LocalizedStrings.getString(mStrBundle, "keywords.translation"), true);
        mQueries = queries;
        mProject = project;
        BuildModel();
        BuildPanel();
        this.setSize(900, 600);
        this.setLocationRelativeTo(parent);
        this.setVisible(true);
    }

    /**
     * Wraps each query in a QueryRow, keeping the order and ticking every row.
     */
    private void BuildModel() {
        mModel = new ArrayList();
        for (int i = 0; i < mQueries.size(); i++) {
            Query query = (Query) mQueries.get(i);
            QueryRow modelRow = new QueryRow(query);
            mModel.add(modelRow);
        }
    }

    /**
     * Builds the table, the top row of source and language combos with the Select and Translate
     * buttons, and the bottom row of Export, OK and Cancel. It then restores the saved combo
     * choices.
     */
    private void BuildPanel() {
        mQueriesTable = new JTable(new QueryTableModel());
        UserInterface.setupTable(mQueriesTable);
        mQueriesTable.getTableHeader().setDefaultRenderer(new HeaderRender());
        // Both mouse listeners receive every click: one toggles checkboxes in column 0, the other
        // shows the context menu on the popup trigger.
        mQueriesTable.addMouseListener(new CheckToggleListener());
        mQueriesTable.addMouseListener(new TablePopupListener());
        mQueriesTable.setDefaultRenderer(Query.class, new QueryRenderer());
        mQueriesTable.setIntercellSpacing(new Dimension(0, 1));
        mQueriesTable.setShowVerticalLines(false);

        // Pins the checkbox column to 20 pixels so only the other columns resize.
        TableColumn col = mQueriesTable.getTableHeader().getColumnModel().getColumn(0);
        col.setPreferredWidth(20);
        col.setMaxWidth(20);
        col.setMinWidth(20);

        mTranslationSource = new JCombo();
        ArrayList srcs = SearchEngineRegistry.getTranslationSources();
        for (Iterator iter = srcs.iterator(); iter.hasNext();) {
            ITranslationSource iTranslationSource = (ITranslationSource) iter.next();
            mTranslationSource.addItem(iTranslationSource);
        }
        mKeywordLanguage = new JCombo();
        mTranslationLanguage = new JCombo();

        mKeywordLanguage.setRenderer(new LanguageRenderer());
        mTranslationLanguage.setRenderer(new LanguageRenderer());
        mTranslationSource.setRenderer(new TranslationRenderer());
        // Changing the source fires both a deselect and a select event. Ignoring the deselect
        // rebuilds the language lists only once, for the new source.
        mTranslationSource.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                if (e.getStateChange() == ItemEvent.DESELECTED) {
                    return;
                }
                PopulateLanguages();
            }
        });
        // Fills the language combos for the first source so they are never empty before LoadPrefs
        // runs.
        PopulateLanguages();

        mTranslate = new JButton(LocalizedStrings.getString(mStrBundle, "translate"));
        mTranslate.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                DoTranslate();
            }
        });

        JPanel top = new JPanel(new BorderLayout());

        {
            JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
            panel.add(new JLabel(LocalizedStrings.getString(mStrBundle, "event.source") + ":"));
            panel.add(Box.createHorizontalStrut(2));
            panel.add(mTranslationSource);
            panel.add(Box.createHorizontalStrut(5));
            panel.add(new JLabel(LocalizedStrings.getString(mStrBundle, "keyword.language") + ":"));
            panel.add(Box.createHorizontalStrut(2));
            panel.add(mKeywordLanguage);
            panel.add(Box.createHorizontalStrut(5));
            panel.add(new JLabel(LocalizedStrings.getString(mStrBundle, "translate.language") + ":"));
            panel.add(Box.createHorizontalStrut(2));
            panel.add(mTranslationLanguage);
            panel.add(Box.createHorizontalStrut(5));

            mSelect = new JButton(LocalizedStrings.getString(mStrBundle, "button.select"));
            panel.add(mSelect);
            mSelect.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    JPopupMenu pm = new JPopupMenu();
                    JMenuItem mi = new JMenuItem(LocalizedStrings.getString(mStrBundle, "sel.all"));
                    mi.addActionListener(new ActionListener() {
                        public void actionPerformed(ActionEvent e) {
                            SelectAll(true);
                        }
                    });
                    pm.add(mi);
                    mi = new JMenuItem(LocalizedStrings.getString(mStrBundle, "sel.none"));
                    mi.addActionListener(new ActionListener() {
                        public void actionPerformed(ActionEvent e) {
                            SelectAll(false);
                        }
                    });
                    pm.add(mi);
                    mi = new JMenuItem(LocalizedStrings.getString(mStrBundle, "sel.invert"));
                    mi.addActionListener(new ActionListener() {
                        public void actionPerformed(ActionEvent e) {
                            InvertSelection();
                        }
                    });
                    pm.add(mi);
                    // Opens the selection menu just below the Select button.
                    pm.show(mSelect, 0, mSelect.getHeight());
                }
            });

            top.add(panel, BorderLayout.WEST);
            top.add(mTranslate, BorderLayout.EAST);
        }

        JPanel bottom = new JPanel(new FlowLayout());
        mOk = new JButton(AbstractUserInterface.okLabel);
        mCancel = new JButton(AbstractUserInterface.cancelLabel);
        // Cancel just hides the dialog. Row translations are dropped, and the queries and saved
        // preferences stay unchanged.
        mCancel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                setVisible(false);
            }
        });
        // OK saves the combo choices, then copies the translation of every row to its query,
        // ticked or not. Rows never translated or reverted get back the value they started with.
        mOk.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                SavePrefs();
                for (Iterator iter = mModel.iterator(); iter.hasNext();) {
                    QueryRow row = (QueryRow) iter.next();
                    row.getQuery().SetTranslation(row.getTranslation());
                }
                setVisible(false);
            }
        });

        mExport = new JButton(LocalizedStrings.getString(mStrBundle, "button.export") + "...");
        mExport.addActionListener(new ExportToCSV());
        bottom.add(mExport);
        bottom.add(Box.createHorizontalStrut(50));
        bottom.add(mOk);
        bottom.add(mCancel);

        JPanel contentPanel = (JPanel) this.getContentPane();
        contentPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        contentPanel.setLayout(new BorderLayout(3, 3));
        contentPanel.add(top, BorderLayout.NORTH);
        contentPanel.add(new CustomScrollPane(mQueriesTable), BorderLayout.CENTER);
        contentPanel.add(bottom, BorderLayout.SOUTH);

        LoadPrefs();
    }

    /**
     * Stores the three selected positions in the project's storage. Without a project nothing is
     * saved.
     */
    private void SavePrefs() {
        if (mProject == null) {
            return;
        }
        mProject.GetStorage().setIntPreference(kLastSourceIndex, mTranslationSource.getSelectedIndex());
        mProject.GetStorage().setIntPreference(kKeywordLangIndex, mKeywordLanguage.getSelectedIndex());
        mProject.GetStorage().setIntPreference(kTranslateLangIndex, mTranslationLanguage.getSelectedIndex());
    }

    /**
     * Restores the saved positions, defaulting to 0. A saved position that is past the end of the
     * current list is skipped, and that combo keeps its current choice.
     */
    private void LoadPrefs() {
        int sourceIndex = 0, keywordIndex = 0, translateIndex = 0;
        if (mProject != null) {
            sourceIndex = mProject.GetStorage().getIntPreference(kLastSourceIndex, 0);
            keywordIndex = mProject.GetStorage().getIntPreference(kKeywordLangIndex, 0);
            translateIndex = mProject.GetStorage().getIntPreference(kTranslateLangIndex, 0);
        }

        if (sourceIndex < mTranslationSource.getItemCount()) {
            mTranslationSource.setSelectedIndex(sourceIndex);
        }

        // The language lists depend on the source, so they are rebuilt for the restored source
        // before the language positions are applied.
        PopulateLanguages();

        if (keywordIndex < mKeywordLanguage.getItemCount()) {
            mKeywordLanguage.setSelectedIndex(keywordIndex);
        }
        if (translateIndex < mTranslationLanguage.getItemCount()) {
            mTranslationLanguage.setSelectedIndex(translateIndex);
        }
    }

    /**
     * Ticks or unticks every row, then refreshes the whole table.
     */
    private void SelectAll(boolean select) {
        for (Iterator iter = mModel.iterator(); iter.hasNext();) {
            QueryRow row = (QueryRow) iter.next();
            row.setSelected(select);
        }
        QueryTableModel model = (QueryTableModel) mQueriesTable.getModel();
        model.fireTableDataChanged();
    }

    /**
     * Flips every row's checkbox, so a ticked, unticked pair becomes unticked, ticked.
     */
    private void InvertSelection() {
        for (Iterator iter = mModel.iterator(); iter.hasNext();) {
            QueryRow row = (QueryRow) iter.next();
            row.setSelected(!row.isSelected());
        }
        QueryTableModel model = (QueryTableModel) mQueriesTable.getModel();
        model.fireTableDataChanged();
    }

    /**
     * Gathers the ticked rows, warns and returns if there are none, and otherwise runs a
     * TranslationTask behind the modal progress window.
     */
    private void DoTranslate() {
        ArrayList selected = new ArrayList();
        for (Iterator iter = mModel.iterator(); iter.hasNext();) {
            QueryRow row = (QueryRow) iter.next();
            if (row.isSelected()) {
                selected.add(row);
            }
        }
        if (selected.size() == 0) {
            JOptionPane.showMessageDialog(this, LocalizedStrings.getString(mStrBundle, "translate.noselection"),
                    LocalizedStrings.getString(mStrBundle, "warning"), JOptionPane.WARNING_MESSAGE);
            return;
        }

        TranslationTask task = new TranslationTask(selected);
        ProgressDialog dialog = new ProgressDialog(task);
        // The bar's maximum is the number of ticked rows, matching the indices the task reports.
        dialog.SetMax(selected.size());
        task.setDialog(dialog);
        // The thread starts before the modal Show, which blocks here until the task or the Cancel
        // button hides the window.
        task.start();
        dialog.Show();
    }

    /**
     * Refills both language combos with the selected source's language codes, sorted by their
     * localized names. With no source selected, the lists are left as they are.
     */
    private void PopulateLanguages() {
        ITranslationSource source = (ITranslationSource) mTranslationSource.getSelectedItem();
        if (source == null) {
            return;
        }
        String[] langs = source.GetTranslationLanguages();
        mKeywordLanguage.removeAllItems();
        mTranslationLanguage.removeAllItems();

        // Maps each localized name to its code. If two codes share the same name, the later one
        // replaces the earlier, and only one entry is shown.
        Hashtable ht = new Hashtable();
        for (int i = 0; i < langs.length; i++) {
            String lang = langs[i];
            ht.put(LocalizedStrings.getString(SearchEngineRegistry.getInstance().getResourceBundle(), "language." + lang), lang);
        }
        ArrayList a = new ArrayList(ht.keySet());
        // Sorting the names rather than the codes orders the lists as the user reads them. If "de"
        // reads "German" and "en" reads "English", then "en" is listed first.
        Collections.sort(a);
        for (Iterator iter = a.iterator(); iter.hasNext();) {
            String langInfo = (String) iter.next();
            mKeywordLanguage.addItem(ht.get(langInfo));
            mTranslationLanguage.addItem(ht.get(langInfo));
        }
    }

    /**
     * Tells the table that any row may have changed, so every cell is repainted from mModel.
     */
    private void Finished() {
        QueryTableModel model = (QueryTableModel) mQueriesTable.getModel();
        model.fireTableDataChanged();
    }
}
