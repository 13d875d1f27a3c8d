/*
 * Shared base for the Google Suggest keyword tools. It fetches suggestion lists over HTTP for a
 * keyword and for the country chosen in a combo box. It also supplies the table model, renderers,
 * comparator, row type and progress panel that subclasses assemble into their own panel. The
 * country combo and the chosen country are static, so every provider shares them, and the choice
 * is kept in application storage under countrySettingKey. fetchSuggestions reads the combo, so
 * getCountryCombo or showCountryDialog must have built it before any fetch.
 */
package com.evdevel.awebrank.ui.keywordresearch.googlesuggest;

import com.evdevel.AbstractApplication;
import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.SearchEngineRegistry;
import com.evdevel.awebrank.project.Project;
import com.evdevel.awebrank.searchengine.ISearchEngineGoogleSuggest;
import com.evdevel.awebrank.ui.UserInterface;
import com.evdevel.awebrank.ui.keywordresearch.KeywordAPIResearchTool;
import com.evdevel.awebrank.ui.keywordresearch.KeywordResearchProvider;
import com.evdevel.searchengine.GoogleSuggestUtils;
import com.evdevel.sorting.ColumnComparator;
import com.evdevel.ui.JCombo;
import com.evdevel.util.EscapeDialog;
import com.evdevel.util.HttpUtil;
import com.evdevel.util.LocalizedStrings;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Vector;
import java.util.logging.Level;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;

import org.apache.commons.httpclient.methods.GetMethod;

public abstract class GoogleSuggestProvider implements KeywordResearchProvider
{

    protected JButton closeButton;
    protected JTable suggestionTable;
    protected Project project;
    protected KeywordAPIResearchTool researchTool;
    protected ProgressPanel progressPanel;
    /**
     * Built lazily by getCountryCombo and shared by every provider; it stays null until then.
     */
    protected static JCombo countryCombo;
    /**
     * Last saved country code. The combo is reset to it whenever getCountryCombo hands the combo
     * out or the dialog is cancelled.
     */
    protected static String selectedCountry;
    public static String countrySettingKey;
    /**
     * Set by a subclass when a fetch starts; hasUnsavedChanges reports this flag.
     */
    protected boolean fetching;
    /**
     * Set by ProgressPanel.StopCrawling through markStopped.
     */
    protected boolean stopped;

    static
    {
        countryCombo = null;
        selectedCountry = null;
        countrySettingKey = "google.suggest.country";
    }

    protected GoogleSuggestProvider(Project project, KeywordAPIResearchTool keywordAPIResearchTool)
    {
        fetching = false;
        stopped = false;
        researchTool = keywordAPIResearchTool;
        this.project = project;
        progressPanel = new ProgressPanel();
    }

    /**
     * Reports pending work while a fetch runs, not edited data.
     */
    public boolean hasUnsavedChanges()
    {
        return fetching;
    }

    /**
     * Enables or disables the subclass's own controls. ProgressPanel.Show calls it with false and
     * StopCrawling calls it with true.
     */
    protected abstract void setControlsEnabled(boolean flag);

    // Asks Google Suggest for the query without its last character; the first suggestion's priority is returned
    protected long fetchPriority(String query)
    {
        // fetchSuggestions builds every Suggestion with priority 0, so the result is 0 whenever at
        // least one suggestion comes back, and -1 when the list is empty or the request failed.
        // For example, "shoes" is sent as "shoe", while a one-character query is sent unchanged.
        Suggestion ss = null;
        String kwPref = null;
        if (query.length() > 1)
            kwPref = query.substring(0, query.length() - 1);
        else
            kwPref = query;
        // The loop returns on its first element, so only whether the list is empty decides the
        // result.
        for (Iterator i = fetchSuggestions(kwPref).iterator(); i.hasNext();) {
            ss = (Suggestion) i.next();
            return ss.priority;
        }

        return -1L;
    }

    protected void markStopped()
    {
        stopped = true;
    }

    /**
     * On later calls the existing combo is reused and its selection is reset to the saved country,
     * which discards any pick that was not saved.
     */
    protected static JCombo getCountryCombo()
    {
        if (countryCombo != null) {
            countryCombo.setSelectedItem(selectedCountry);
            return countryCombo;
        }
        ISearchEngineGoogleSuggest googleSuggestEngine = new GoogleSuggestUtils();
        Vector countries = googleSuggestEngine.GetGoogleSuggestCountries();
        // Orders the country codes by their localized names, looked up as "country." plus the
        // lower-cased code, so the list reads alphabetically in the user's language.
        Collections.sort(countries, new Comparator() {

            public int compareCountries(String s, String s1)
            {
                String nameLeft = LocalizedStrings.getString(
                    SearchEngineRegistry.getInstance().getResourceBundle(),
                    "country." + s.toLowerCase());
                String nameRight = LocalizedStrings.getString(
                    SearchEngineRegistry.getInstance().getResourceBundle(),
                    "country." + s1.toLowerCase());
                return nameLeft.compareTo(nameRight);
            }

            public int compare(Object obj, Object obj1)
            {
                return compareCountries((String) obj, (String) obj1);
            }
        });
        countryCombo = new JCombo(countries);
        countryCombo.setFocusable(false);
        // Loaded after the combo is filled, so the saved code can be selected at the end of this
        // method.
        selectedCountry = loadSavedCountry();
        // Displays the localized name while the combo's items remain the raw codes;
        // fetchSuggestions and saveCountrySelection use those codes.
        countryCombo.setRenderer(new DefaultListCellRenderer() {

            public Component getListCellRendererComponent(
                JList list,
                Object value,
                int index,
                boolean isSelected,
                boolean cellHasFocus)
            {
                Component c = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                String country = (String) value;
                if (country == null) {
                    return c;
                } else {
                    setText(LocalizedStrings.getString(
                        SearchEngineRegistry.getInstance().getResourceBundle(),
                        "country." + country.toLowerCase()));
                    return c;
                }
            }

        });
        countryCombo.setSelectedItem(selectedCountry);
        return countryCombo;
    }

    /**
     * Requires the combo to exist; puts back the last saved country.
     */
    public static void restoreCountrySelection()
    {
        countryCombo.setSelectedItem(selectedCountry);
    }

    /**
     * Stores the current pick both in the static field and in application storage under
     * countrySettingKey.
     */
    public static void saveCountrySelection()
    {
        selectedCountry = countryCombo.getSelectedItem().toString();
        AbstractApplication.GetApplicationStorage().setString(countrySettingKey, selectedCountry);
    }

    public static String loadSavedCountry()
    {
        // Falls back to "us" when no country has been saved.
        return AbstractApplication.GetApplicationStorage().getString(countrySettingKey, "us");
    }

    /**
     * OK saves the selection and then runs the cancel path; at that point the restore step only
     * re-selects the country just saved. Cancel restores the selection without saving. Building
     * the combo here also lets later fetches read a country.
     */
    public static void showCountryDialog()
    {
        countryCombo = getCountryCombo();
        final EscapeDialog dlg = new EscapeDialog(
            (Frame) null,
            LocalizedStrings.getString(AbstractApplication.GetResourceBundle(), "suggest.country"),
            true);
        JPanel cp = (JPanel) dlg.getContentPane();
        cp.setLayout(new BorderLayout());
        JPanel main = new JPanel(new GridBagLayout());
        cp.add(main, BorderLayout.CENTER);
        GridBagConstraints c = new GridBagConstraints();
        c.insets = new Insets(1, 4, 1, 4);
        c.gridx = 0;
        c.gridy = 0;
        JLabel topMessage = new JLabel(LocalizedStrings.getString(AbstractApplication.GetResourceBundle(), "suggest.country"));
        main.add(topMessage, c);
        c.gridx++;
        main.add(countryCombo, c);
        JPanel panelBtn = new JPanel(new FlowLayout());
        cp.add(panelBtn, BorderLayout.SOUTH);
        JButton btnOK = new JButton(LocalizedStrings.getString(AbstractApplication.GetResourceBundle(), "button.ok"));
        JButton btnCancel = new JButton(LocalizedStrings.getString(AbstractApplication.GetResourceBundle(), "button.cancel"));
        panelBtn.add(btnOK);
        panelBtn.add(btnCancel);
        ActionListener closeDialog = new ActionListener() {

            public void actionPerformed(ActionEvent e)
            {
                restoreCountrySelection();
                dlg.setVisible(false);
            }
        };
        btnOK.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e)
            {
                saveCountrySelection();
                closeDialog.actionPerformed(e);
            }
        });
        btnCancel.addActionListener(closeDialog);
        dlg.setSize(400, 200);
        dlg.setLocationRelativeTo(null);
        dlg.setVisible(true);
    }

    /**
     * Returns an empty vector for null or blank input, without sending a request. Otherwise it
     * builds the Suggest URL from the trimmed keyword and the combo's current country code, then
     * reads the whole response into one string. GoogleSuggestUtils parses that string into names,
     * and each name becomes a Suggestion with priority 0. Any exception is logged, and the vector
     * is returned as collected so far.
     */
    protected Vector fetchSuggestions(String keyword)
    {
        Vector votes = new Vector();
        if (keyword == null)
            return votes;
        keyword = keyword.trim();
        if (keyword.length() == 0)
            return votes;
        try {
            ArrayList names = null;
            ISearchEngineGoogleSuggest googleSuggestEngine = new GoogleSuggestUtils();
            URL getSuggestionURL = googleSuggestEngine.GetSuggestURLForKeyword(keyword, countryCombo.getSelectedItem().toString());
            BufferedReader suggestResponse = HttpUtil.fetchReaderWithMethod(
                getSuggestionURL,
                5000,
                1,
                "UTF-8",
                Application.GetDefaultProxySettings(),
                null,
                new GetMethod(getSuggestionURL.toString()));
            StringBuffer response = new StringBuffer();
            String line = null;
            // readLine strips line terminators, so the lines are joined with nothing between them
            // before parsing.
            for (; (line = suggestResponse.readLine()) != null; response.append(line)) ;
            suggestResponse.close();
            names = googleSuggestEngine.ParseGoogleSuggest(response.toString());
            for (Iterator i = names.iterator(); i.hasNext(); votes.add(new Suggestion((String) i.next(), 0L))) ;
        } catch (Exception ex) {
            AbstractApplication.log(Level.INFO, "Cannot get suggestions from Google for:" + keyword, ex);
        }
        return votes;
    }

    /**
     * getColumnCount reports the column names plus one check column when hasSelection is set: 2
     * columns with it, 1 without.
     */
    protected class SuggestionTableModel extends AbstractTableModel
    {

        /**
         * Rows in display order. Subclasses read this vector through GetData, replace it directly
         * and sort it in place.
         */
        protected Vector mData;
        private boolean mHasSelection;
        private final String kColumnNames[] = {
            UserInterface.GetSimpleResource("query.title")
        };

        public SuggestionTableModel(boolean hasSelection)
        {
            mData = new Vector();
            mHasSelection = hasSelection;
        }

        public int getColumnCount()
        {
            if (mHasSelection)
                return kColumnNames.length + 1;
            else
                return kColumnNames.length;
        }

        public Vector GetData()
        {
            return mData;
        }

        public int getRowCount()
        {
            return mData.size();
        }

        public Object getValueAt(int rowIndex, int columnIndex)
        {
            if (mHasSelection) {
                if (columnIndex == 0)
                    return Boolean.valueOf(((Suggestion) mData.get(rowIndex)).selected);
                if (columnIndex == 1)
                    return ((Suggestion) mData.get(rowIndex)).keyword;
                else
                    return Long.valueOf(((Suggestion) mData.get(rowIndex)).priority);
            }
            if (columnIndex == 0)
                return ((Suggestion) mData.get(rowIndex)).keyword;
            else
                return Long.valueOf(((Suggestion) mData.get(rowIndex)).priority);
        }

        /**
         * With a selection column, column 0 gets a blank title and the other columns shift down by
         * one to index kColumnNames.
         */
        public String getColumnName(int column)
        {
            if (mHasSelection) {
                if (column == 0)
                    return " ";
                column--;
            }
            return kColumnNames[column];
        }

        /**
         * Reporting Boolean for column 0 lets JTable draw that column as a check box.
         */
        public Class getColumnClass(int columnIndex)
        {
            if (mHasSelection) {
                if (columnIndex == 0)
                    return Boolean.class;
                if (columnIndex == 1)
                    return String.class;
                else
                    return Long.class;
            }
            if (columnIndex == 0)
                return String.class;
            else
                return Long.class;
        }
    }

    /**
     * Shows the "n.a" resource for the -1 that fetchPriority returns when no suggestion came back,
     * and centers every number.
     */
    protected class NumberRenderer extends DefaultTableCellRenderer
    {

        public Component getTableCellRendererComponent(
            JTable table,
            Object value,
            boolean isSelected,
            boolean hasFocus,
            int row,
            int column)
        {
            Component c = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
            Number u = (Number) value;
            int v = u.intValue();
            if (v == -1)
                setText(UserInterface.GetSimpleResource("n.a"));
            setHorizontalAlignment(NumberRenderer.CENTER);
            return c;
        }

    }

    /**
     * One table row: a keyword, a priority and a check flag. The flag starts true, so every new
     * row is selected.
     */
    protected class Suggestion
    {

        protected String keyword;
        protected long priority;
        protected boolean selected;

        public Suggestion(String s, long l)
        {
            selected = true;
            keyword = s;
            priority = l;
        }

        public boolean isSelected()
        {
            return selected;
        }

        public void setSelected(boolean flag)
        {
            selected = flag;
        }

        /**
         * The hash depends on the keyword only.
         */
        public int hashCode()
        {
            return keyword.hashCode();
        }
    }

    /**
     * Column 0 compares keywords without regard to case. Any other column compares priorities with
     * the operands swapped, so ascending puts the larger priority first. For example, with
     * priorities 3 and 7, ret = 7 - 3 = 4, so the 3 row sorts after the 7 row; descending negates
     * ret.
     */
    class SuggestionComparator extends ColumnComparator
    {

        @Override
        protected int compareByColumn(Object a, Object b, int column, boolean ascending)
        {
            GoogleSuggestProvider.Suggestion keyword1 = (GoogleSuggestProvider.Suggestion) a;
            GoogleSuggestProvider.Suggestion keyword2 = (GoogleSuggestProvider.Suggestion) b;
            int ret = 0;
            if (column == 0)
                ret = keyword1.keyword.toString().compareToIgnoreCase(keyword2.keyword.toString());
            else
                ret = (int) (keyword2.priority - keyword1.priority);
            if (ascending)
                return ret;
            else
                return -ret;
        }
    }

    /**
     * Hidden until Show is called; it holds a message line, a progress bar, a second label and a
     * stop button.
     */
    protected class ProgressPanel extends JPanel
    {

        protected JProgressBar mProgressBar;
        private JLabel mLevel;
        private JLabel mInfo;
        private JButton mCancel;

        public ProgressPanel()
        {
            super(new BorderLayout());
            setVisible(false);
            BuildPanel();
        }

        /**
         * Marks the provider stopped, hides the panel and re-enables the controls. Both the stop
         * button and subclasses that finish a fetch use it.
         */
        protected void StopCrawling()
        {
            GoogleSuggestProvider.this.markStopped();
            setVisible(false);
            setControlsEnabled(true);
        }

        private void BuildPanel()
        {
            JPanel panel = new JPanel(new GridBagLayout());
            GridBagConstraints c = new GridBagConstraints();
            c.insets = new Insets(3, 0, 3, 0);
            c.gridx = 0;
            c.gridy = 0;
            c.weightx = 1.0D;
            c.fill = GridBagConstraints.HORIZONTAL;
            mLevel = new JLabel();
            mInfo = new JLabel();
            mProgressBar = new JProgressBar();
            // Starts indeterminate; a subclass that knows its row count switches the bar to
            // determinate before showing the panel.
            mProgressBar.setIndeterminate(true);
            panel.add(mInfo, c);
            c.gridy++;
            panel.add(mProgressBar, c);
            c.gridy++;
            panel.add(mLevel, c);
            add(panel, BorderLayout.CENTER);
            mCancel = new JButton(UserInterface.GetSimpleResource("o.t"));
            JPanel p2 = new JPanel(new FlowLayout());
            p2.add(mCancel);
            mCancel.addActionListener(new ActionListener() {

                public void actionPerformed(ActionEvent e)
                {
                    StopCrawling();
                }
            });
            add(p2, BorderLayout.SOUTH);
            setBorder(BorderFactory.createTitledBorder(UserInterface.GetSimpleResource("kw.analysis.pr")));
        }

        public void Show()
        {
            setControlsEnabled(false);
            setVisible(true);
        }

        /**
         * info is shown above the bar and level below it.
         */
        public void SetMessage(String info, String level)
        {
            mLevel.setText(level);
            mInfo.setText(info);
        }

    }

}
