/*
 * Swing editor for a project's search queries (keywords). It holds working lists of active and
 * inactive queries, a name index over both (queryByName), and a sorted copy of the active list
 * (visibleQueries) that backs the table. The constructor copies the caller's lists, and
 * createMainPanel must run next because most other methods use the widgets it creates. The user
 * can add, remove, modify, reorder, import and export queries, get suggestions while typing, fetch
 * priorities in the background and build keyword combinations. applyChanges writes the working
 * lists back into the caller's lists and saves settings, either to a preferences HashMap when one
 * was given or to the project's storage.
 */
package com.evdevel.awebrank.ui;

import com.evdevel.AbstractApplication;
import com.evdevel.BackgroundTask;
import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.db.DomainsResultSet;
import com.evdevel.awebrank.db.QueryResultSet;
import com.evdevel.awebrank.prefs.WordtrackerPrefsDialog;
import com.evdevel.awebrank.project.Project;
import com.evdevel.awebrank.project.ProjectStorage;
import com.evdevel.awebrank.reports.ReportUtils;
import com.evdevel.awebrank.searchengine.Query;
import com.evdevel.project.ProjectStorage2;
import com.evdevel.resultset.HashtableResultSet;
import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.ui.ContextHelpProvider;
import com.evdevel.ui.CustomScrollPane;
import com.evdevel.ui.WarningPrompt;
import com.evdevel.ui.contexthelp.ContextHelp;
import com.evdevel.ui.contexthelp.ContextHelp2;
import com.evdevel.ui.util.ColorSwatch;
import com.evdevel.util.AvailableEncodings;
import com.evdevel.util.ColorComboBox;
import com.evdevel.util.ComboEdit;
import com.evdevel.util.DisplayUtil;
import com.evdevel.util.EscapeDialog;
import com.evdevel.util.InputStreamWrapper;
import com.evdevel.util.IntegerUtils;
import com.evdevel.util.KeywordUtils;
import com.evdevel.util.Messages;
import com.evdevel.util.ProgressDialog;
import com.evdevel.util.ProxySettings;
import com.evdevel.util.StreamUtil;
import com.evdevel.util.UrlUtils;
import com.evdevel.util.WordtrackerClient;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLEncoder;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListCellRenderer;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.methods.GetMethod;
import org.jfree.ui.ExtensionFileFilter;

/**
 * Provides context help through GetContextHelp. Instances are not Swing components themselves:
 * they build panels and dialogs that are placed inside the caller's dialog, whose reference is
 * kept in parentDialog.
 */
public class EditQueries implements ContextHelpProvider {
    /**
     * When true, isEditableQuery and updateModifyButton treat every query as modifiable, including
     * queries the project already stores. The external constructor passes true.
     */
    private boolean readOnly;

    /**
     * Settings target used instead of project storage when non-null. Most save and load paths
     * check this first. Values go into it as strings, such as "1" or "0" for flags.
     */
    private HashMap preferencesMap;

    private Project project;

    /**
     * Controls whether the input widgets are visible (query text, color, suggestions, Add, Import,
     * Generate) and whether the modify dialog's name field accepts edits. It also decides whether
     * applyChanges asks before dropping queries.
     */
    private boolean editable;

    private JDialog parentDialog;

    private static final String GOOGLE_LABEL = Messages.getString(Application.GetResourceBundle(), "suggest.google");

    private static final String DEFAULT_SUGGEST_LABEL = Messages.getString(Application.GetResourceBundle(), "query.title");

    private static final String OVERTURE_LABEL = "Overture";

    private static final String WORDTRACKER_LABEL = "Wordtracker";

    public static final String GOOGLE_SUGGEST_KEY = "googlesuggest";

    public static final String OVERTURE_SUGGEST_KEY = "overturesuggest";

    public static final String WORDTRACKER_SUGGEST_KEY = "wordtrackersuggest";

    /**
     * The caller's lists. They are only cleared and refilled in applyChanges, so closing the
     * editor without applying leaves their content as it was.
     */
    private AbstractList originalActiveQueries;

    private AbstractList originalInactiveQueries;

    /**
     * Working list of active queries, built from new Query instances in the constructor. Edits
     * land here first, and visibleQueries is rebuilt from it on every refresh.
     */
    private ArrayList activeQueries = new ArrayList();

    /**
     * Working inactive list. It is filled in the constructor and grows when ModifyAction or
     * ModifyQuery deactivates a query; EditInactiveQueriesDialog reads and replaces it through the
     * package accessors.
     */
    private ArrayList inactiveQueries = new ArrayList();

    /**
     * Charset name used to read imported keyword files. loadEncoding sets it at construction, and
     * chooseEncoding may change it and persist the new value.
     */
    private String encoding;

    /**
     * The charset names offered by chooseEncoding.
     */
    private final String[] encodings = AvailableEncodings.getNames();

    /**
     * The most recently opened modify dialog. KeywordsPriorityDialog reads and writes that
     * dialog's priority field. When this is non-null, the custom-priority OK path fills that field
     * instead of updating the selected queries.
     */
    private ChangeOptionsAction changeOptionsDialog;

    /**
     * Sort column and order read when the panel is built. savePreferences compares the current
     * sort against them to tell the project whether the sort settings changed.
     */
    private int initialCriterion;

    private boolean initialAscending;

    /**
     * Sort state shared by the table, the header renderer and the rule that enables the move
     * arrows. initQueryComparator may replace this instance with the comparator the project
     * returns.
     */
    private QueryComparator queryComparator = new QueryComparator();

    private ColorComboBox colorCombo;

    private JButton addButton;

    private JButton modifyButton;

    private JButton removeButton;

    private JButton importButton;

    private JButton exportButton;

    private JButton priorityButton;

    private JButton generateButton;

    private JButton showInactiveButton;

    private JButton delimiterButton;

    private JButton moveTopButton;

    private JButton moveBottomButton;

    private JButton moveUpButton;

    private JButton moveDownButton;

    /**
     * Editable combo that serves both as the query input field and as the suggestion popup. The
     * selection listener also writes the selected row's name into its editor.
     */
    private JComboBox queryCombo;

    private JTable queryTable;

    /**
     * Lists the suggestion sources by label. fetchSuggestions and applyChanges compare the
     * selected label with the label constants.
     */
    private JComboBox suggestSourceCombo;

    private TableMouseListener tableMouseListener;

    private HeaderSortListener headerMouseListener;

    /**
     * Model of queryTable. It keeps its own copy of visibleQueries, refreshed through SetData.
     */
    private MyTableModel tableModel;

    /**
     * Created on first use and reused. Its mode is reset by openPriorityDialog or
     * openPriorityDialogFor before each showing.
     */
    private KeywordsPriorityDialog priorityDialog;

    private WordtrackerPrefsDialog wordtrackerPrefsDialog;

    /**
     * Result of hasQueriesChanged, captured by applyChanges before the working lists are
     * rewritten.
     */
    private boolean queriesChanged;

    /** Queries of the project, loaded on demand. */
    private QueryResultSet cachedQueries;

    /**
     * Sorted copy of activeQueries that backs the table. Table row numbers index into this list,
     * and export, applyChanges and the priority dialog read their order and selection from it.
     */
    private ArrayList visibleQueries;

    /**
     * True while one background priority lookup runs. NotifyKeywordsPriorities polls it so that
     * queries are processed one at a time.
     */
    private boolean priorityGathering;

    /**
     * HTTP request of the lookup in progress, kept so that a cancelled progress dialog can abort
     * it. suggestFromGoogle replaces it with every request it makes.
     */
    private HttpMethod priorityHttpMethod;

    /** Storage key of the sort column. */
    public static final String CRITERION_KEY = "keywords.crit";

    /** Storage key of the sort order. */
    public static final String ORDER_KEY = "keywords.order";

    private static final String SHOW_INACTIVE_KEY = "keywords.showinactive";

    public static final String INACTIVE_EMPTY_KEY = "keywords.inactiveempty";

    public static final String INACTIVE_KEY = "keywords.inactive";

    private static final String TEXT_KEY = "keywords.text";

    /**
     * Query that was selected before the last refreshSorted. It is kept across calls, so a refresh
     * made while nothing is selected reselects this query if it is still listed.
     */
    private Query previousSelectedQuery = null;

    static final String OK_ACTION_KEY = "ok";

    static final String REMOVE_ACTION_KEY = "remove";

    static final String SORTING_KEY = "sorting";

    private static final ResourceBundle bundle = Application.GetResourceBundle();

    static final String ASCENDING_LABEL = Messages.getString(bundle, "ascending");

    static final String DESCENDING_LABEL = Messages.getString(bundle, "descending");

    static final String ACTIVATE_ACTION_KEY = "activate";

    private static final String CHOOSE_ACTION_KEY = "choose";

    static final String CANCEL_ACTION_KEY = "cancel";

    /**
     * Name index over both working lists. It is used for duplicate checks, for row colors in the
     * renderers and for local suggestions. It must be updated with every add, remove or rename,
     * because addQuery and ModifyQuery rely on it to reject name clashes.
     */
    private HashMap queryByName;

    public static final String COLUMN_WIDTH_PREFIX = "keywords.w";

    /**
     * One width per table column, indexed by model column. It must have as many entries as
     * COLUMN_NAME_KEYS, because loops over getColumnCount index into it.
     */
    public static final int[] DEFAULT_COLUMN_WIDTHS = { 20, 200, 50, 20 };

    /**
     * Storage key for the full path of the last imported file.
     */
    private static final String IMPORT_LAST_PATH_KEY = "EditQueries.ImportQueriesAction.kImportLastPath";

    private static final String userHomeDir = System.getProperty("user.home");

    private static final String HELP_INDEX_KEY = "help.index";

    private static final String QUERY_TITLE_KEY = "query.title";

    private static final String CUSTOM_TITLE_KEY = "keywords.title.custom";

    private static final String COLOR_KEY = "cr.color";

    private static final String ADD_EXISTS_KEY = "addquery.exists";

    private static final String ERROR_KEY = "error";

    private static final String REMOVE_WARNING_KEY = "remquery.warning";

    private static final String REMOVE_TITLE_KEY = "remquery.title";

    private static final String OVERWRITE_CONFIRM_KEY = "prj.targetOverwriteConfirmation";

    private static final String OVERWRITE_TITLE_KEY = "prj.targetOverwriteTitle";

    private static final String EXPORT_ERROR_KEY = "file.export.error";

    private static final String IMPORT_ERROR_KEY = "file.import.error";

    private static final String TARGET_ERROR_TEXT_KEY = "prj.targetErrorText";

    private static final String TARGET_ERROR_TITLE_KEY = "prj.targetErrorTitle";

    private static final String MODIFY_LABEL_KEY = "keywords.modify.lbl";

    private static final String CUSTOM_TITLE_KEY_ALT = "keywords.title.custom";

    private static final String COLOR_KEY_ALT = "cr.color";

    private static final String STATUS_KEY = "status";

    private static final String OPTION_ACTIVE_KEY = "option.active";

    private static final String OPTION_INACTIVE_KEY = "option.inactive";

    private static final String TOPTIONS_KEY = "keywords.toptions";

    private static final String MODIFY_TITLE_KEY = "keywords.modify.title";

    private static final String CHOOSE_TITLE_KEY = "keywords.choose.title";

    private static final String CANT_BE_EMPTY_KEY = "keywords.cantbeempty";

    private static final String MOVING_DISABLED_TIP = Messages.getString(Application.GetResourceBundle(),
            "tooltip.movingdisabled");

    private static final String MODIFY_BUTTON_LABEL = Messages.getString(Application.GetResourceBundle(), "button.modify");

    private static final String INACTIVE_LABEL = Messages.getString(Application.GetResourceBundle(), "se.inactive");

    private JRadioButton activeRadio;

    private JRadioButton inactiveRadio;

    /**
     * Messages passed to WarningPrompt together with RENAME_WARN_KEY when a query is renamed.
     */
    private static Object renameWarningMessages[] = {
            Messages.getString(Application.GetResourceBundle(), "renamequery.warning"),
            Messages.getString(Application.GetResourceBundle(), "renamequery.warning1") };

    public static final String RENAME_WARN_KEY = "renamequerywarn";

    private static final String CUSTOM_VALUE_KEY = "CustomValue";

    /**
     * Value shown in the priority dialog's custom field when the project has no stored
     * CustomValue, or when there is no project.
     */
    private static final int DEFAULT_CUSTOM_PRIORITY = 5;

    /**
     * Header bundle keys. Together with COLUMN_CLASSES they define the four table columns: row
     * number, query name, priority, and the Query itself, which the color renderer draws.
     */
    private static final String[] COLUMN_NAME_KEYS = { HELP_INDEX_KEY, QUERY_TITLE_KEY, CUSTOM_TITLE_KEY, COLOR_KEY, };

    private static final Class[] COLUMN_CLASSES = { Integer.class, String.class, Integer.class, Query.GetInstancesClass() };

    /**
     * Constructor for the external interface.
     */
    public EditQueries(Project prj, ArrayList activeQueries, ArrayList inactiveQueries, JDialog parent) {
        // Passes the new-project default preferences and sets both flags, so settings go to that
        // map, the input widgets are shown and every query counts as modifiable.
        this(prj, activeQueries, inactiveQueries, parent, NewProjectDialog.getDefaultPreferences(), true, true);
    }

    /**
     * Internal constructor.
     */
    public EditQueries(Project prj, ArrayList activeQueries, ArrayList inactiveQueries, JDialog parent,
            HashMap prefs, boolean editable, boolean readOnly) {
        // Stores the flags and targets, then copies each query of the caller's lists into the
        // working lists. Active copies take their delimiter flag from the project when there is
        // one; inactive copies get their color set explicitly from the source query.
        this.editable = editable;
        this.readOnly = readOnly;
        preferencesMap = prefs;
        parentDialog = parent;
        this.project = prj;
        visibleQueries = new ArrayList();
        originalActiveQueries = activeQueries;
        originalInactiveQueries = inactiveQueries;
        this.activeQueries.clear();
        this.inactiveQueries.clear();
        // A null caller list is allowed and leaves the matching working list empty. applyChanges
        // later replaces the null with a new list.
        if (originalActiveQueries != null) {
            for (Iterator it = originalActiveQueries.iterator(); it.hasNext();) {
                Query q = (Query) it.next();
                Query active = new Query(q);
                if (this.project != null) {
                    active.SetDelimiter(this.project.IsQueryDelimiter(q));
                }
                this.activeQueries.add(active);
            }
        }
        if (originalInactiveQueries != null) {
            for (Iterator it = originalInactiveQueries.iterator(); it.hasNext();) {
                Query query = (Query) it.next();
                Query inactive = new Query(query);
                inactive.SetColor(query.GetColor().getRed(), query.GetColor().getGreen(), query.GetColor()
                        .getBlue());
                this.inactiveQueries.add(inactive);
            }
        }
        // The name index and the encoding are ready before any UI exists, but nearly every other
        // method also needs the widgets that createMainPanel builds.
        rebuildQueryMap();
        loadEncoding();
    }

    // //////////////////////////////////////////////////////////////////////
    // Public API
    // /////////////////////////////////////////////////////////////////////

    public void addKeyword(String name) {
        // Adds a name without any message: null, blank or already known names are ignored. The
        // color comes from colorCombo, so createMainPanel must have run first. The new query gets
        // priority 0, and the table is re-sorted with the current column and order.
        if (name == null)
            return;

        if (name.trim().length() == 0)
            return;

        // This check uses the untrimmed name. addQuery trims the name and checks again, so "
        // shoes" is still rejected when "shoes" exists.
        if (queryByName.containsKey(name))
            return;

        Color color = colorCombo.GetSelectedColor();
        Query active = new Query(name ,0);
        active.SetColor(color.getRed(), color.getGreen(), color.getBlue());
        addQuery(active);
        sortAndRefresh(queryComparator.getCriterion(), true, queryComparator.isAscending());
    }

    public void focusInput() {
        if (queryCombo != null)
            queryCombo.grabFocus();

    }

    /**
     * @return Returns the parentDialog.
     */
    JDialog getParentDialog() {
        return parentDialog;
    }

    /**
     * Replaces the content without touching queryByName. Callers need rebuildQueryMap afterwards
     * so that duplicate checks match the new lists.
     */
    void setActiveQueries(Collection queries) {
        activeQueries.clear();
        activeQueries.addAll(queries);
    }

    Collection getActiveQueries() {
        return activeQueries;
    }

    /**
     * Same as setActiveQueries for the inactive list; queryByName also needs rebuilding
     * afterwards.
     */
    void setInactiveQueries(Collection queries) {
        inactiveQueries.clear();
        inactiveQueries.addAll(queries);
    }

    Collection getInactiveQueries() {
        return inactiveQueries;
    }

    /**
     * Recreates the name index from both working lists. If a name appears in both lists, the
     * inactive entry wins because it is put last.
     */
    void rebuildQueryMap() {
        if (queryByName == null)
            queryByName = new HashMap();
        else
            queryByName.clear();

        for (Iterator it = activeQueries.iterator(); it.hasNext();) {
            Query query = (Query) it.next();
            queryByName.put(query.GetName(), query);
        }
        for (Iterator itII = inactiveQueries.iterator(); itII.hasNext();) {
            Query query = (Query) itII.next();
            queryByName.put(query.GetName(), query);
        }
    }

    /**
     * Button on the main panel that opens the priority dialog in all-queries mode.
     */
    private JButton createPriorityButton() {
        String iconRes = "";
        String label = Messages.getString(bundle, "modify.keyword.priority.button") + "...";
        JButton button = new JButton(label);

        button.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                openPriorityDialog();
            }
        });
        return button;
    }

    /**
     * Button inside the modify dialog that opens the priority dialog for that dialog's query only.
     */
    private JButton createPriorityButtonFor(final Query prioritySetFor) {
        String iconRes = "";
        String label = Messages.getString(bundle, "modify.keyword.priority.button");
        JButton button = new JButton(label);

        button.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                openPriorityDialogFor(prioritySetFor);
            }
        });
        return button;
    }

    /**
     * In all-queries mode the dialog's OK handler works on the selected rows or, when nothing is
     * selected, on every active query.
     */
    private void openPriorityDialog() {
        if (priorityDialog == null)
            priorityDialog = new KeywordsPriorityDialog(parentDialog);

        priorityDialog.SetAllQueries(true);
        priorityDialog.SetSelectedQuery(null);
        priorityDialog.Show();
    }

    /**
     * Single-query mode. The OK handler then also updates the priority field of the open modify
     * dialog.
     */
    private void openPriorityDialogFor(Query q) {
        if (priorityDialog == null) {
            priorityDialog = new KeywordsPriorityDialog(parentDialog);
        }
        priorityDialog.SetSelectedQuery(q);
        priorityDialog.SetAllQueries(false);
        priorityDialog.Show();
    }

    /**
     * Returns the project's id for a name, or -1 when the project does not know it. addQuery uses
     * this so that re-adding a stored keyword keeps its id.
     */
    private int lookupQueryId(String queryName) {
        Integer id = (Integer) getQueryIdMap().get(queryName);
        if (id == null) {
            return -1;
        }
        return id.intValue();

    }

    /**
     * Detects added or renamed active queries compared with the caller's original active list. It
     * returns true when the working list has more entries than there are distinct original names,
     * or holds a name the originals lack. Removals alone give false: originals {a, b} and working
     * {a} returns false. A null original list also gives false.
     */
    private boolean hasQueriesChanged() {
        HashSet names = new HashSet();

        if (originalActiveQueries == null)
            return false;

        for (Iterator it = originalActiveQueries.iterator(); it.hasNext();)
            names.add(((Query) it.next()).GetName());

        if (activeQueries.size() > names.size())
            return true;

        for (Iterator it = activeQueries.iterator(); it.hasNext();)
            if (!names.contains(((Query) it.next()).GetName()))
                return true;

        return false;
    }

    private Map queryIdMap;

    /**
     * Builds a name-to-id map once, from every group in the project's QueryResultSet, and caches
     * it. Groups under key 1 and under any other key are mapped the same way. With no project or
     * no results, an empty map is returned and nothing is cached, so a later call tries again.
     */
    private Map getQueryIdMap() {
        if (queryIdMap != null)
            return queryIdMap;

        if (project == null)
            return Collections.EMPTY_MAP;

        QueryResultSet results = project.GetQueries(null);
        if (results == null) {
            return Collections.EMPTY_MAP;
        }

        queryIdMap = new HashMap();
        Iterator it = results.GetKeys().iterator();

        while (it.hasNext()) {
            Integer id = (Integer) it.next();
            Collection c;
            if (id.intValue() != 1) {
                c = results.GetValues(id);
                if (c != null) {
                    for (Iterator itQuery = c.iterator(); itQuery.hasNext();) {
                        Query q = (Query) itQuery.next();
                        queryIdMap.put(q.GetName(), IntegerUtils.valueOf(q.GetID()));
                    }
                }
            } else {
                c = results.GetValues(id);
                if (c != null) {
                    for (Iterator itQuery = c.iterator(); itQuery.hasNext();) {
                        Query q = (Query) itQuery.next();
                        queryIdMap.put(q.GetName(), IntegerUtils.valueOf(q.GetID()));
                    }
                }
            }
        }
        return queryIdMap;
    }

    /**
     * Cancels the progress dialog of a running priority lookup, if any. NotifyKeywordsPriorities
     * then sees the cancel flag, aborts the current HTTP request and stops its loop.
     */
    public void cancelPriorityGathering() {
        if (priorityDialog == null)
            return;

        ProgressDialog d = priorityDialog.GetProgressMonitor();
        if (d == null)
            return;
        d.Cancel();
    }


    /**
     * @return Returns the queryComparator.
     */
    public QueryComparator getQueryComparator() {
        return queryComparator;
    }

    /**
     * @return Returns the queriesChanged.
     */
    public boolean isQueriesChanged() {
        return queriesChanged;
    }

    /**
     * @return Returns the originalActiveQueries.
     */
    public AbstractList getOriginalActiveQueries() {
        return originalActiveQueries;
    }

    /**
     * @return Returns the originalInactiveQueries.
     */
    public AbstractList getOriginalInactiveQueries() {
        return originalInactiveQueries;
    }

    /**
     * Commits the edit. It adds whatever is still typed in the query field, rebuilds the active
     * list in the table's sorted order, asks once before dropping original queries, copies the
     * working lists into the caller's lists, and stores the sort, suggestion source and column
     * widths. It returns false when the user declines the removal prompt, or when there is neither
     * a preferences map nor a project.
     */
    public boolean applyChanges() {
        // Add the keyword from the combo box too.
        addKeyword((String) queryCombo.getEditor().getItem());

        // Compared after the typed keyword has been added but before activeQueries is replaced by
        // the table's order.
        queriesChanged = hasQueriesChanged();

        queryByName.clear();
        activeQueries.clear();
        // Taking visibleQueries makes the committed order the table's current sort order.
        activeQueries.addAll(visibleQueries);
        for (Iterator it = activeQueries.iterator(); it.hasNext();) {
            Query q = (Query) it.next();
            queryByName.put(q.GetName(), q);
        }
        for (Iterator itII = inactiveQueries.iterator(); itII.hasNext();) {
            Query q = (Query) itII.next();
            queryByName.put(q.GetName(), q);
        }

        if (editable) {
            ArrayList allQueries = new ArrayList();
            if (originalActiveQueries != null)
                allQueries.addAll(originalActiveQueries);
            if (originalInactiveQueries != null)
                allQueries.addAll(originalInactiveQueries);

            boolean checkQueries = true;
            // The prompt appears at most once, because checkQueries is cleared after the first
            // missing name and a YES covers every removed or renamed query. Originals {a, b, c}
            // with working list {a} prompt once, not twice.
            for (Iterator it = allQueries.iterator(); it.hasNext();) {
                Query q = (Query) it.next();
                String oldName = q.GetName();
                if (!queryByName.containsKey(oldName)) {
                    if (checkQueries) {
                        int result = JOptionPane
                                .showConfirmDialog(UserInterface.getMainFrame(), Messages
                                        .getString(bundle, REMOVE_WARNING_KEY), Messages
                                        .getString(bundle, REMOVE_TITLE_KEY), JOptionPane.YES_NO_OPTION);
                        checkQueries = false;
                        if (result != JOptionPane.YES_OPTION) {
                            return false;
                        }
                    }
                }
            }
        }

        // The caller's list objects are cleared and refilled in place, so other holders of those
        // references see the new content. A null list is replaced with a new ArrayList instead.
        if (originalActiveQueries != null)
            originalActiveQueries.clear();
        if (originalInactiveQueries != null)
            originalInactiveQueries.clear();
        if (originalActiveQueries != null)
            originalActiveQueries.addAll(activeQueries);
        else
            originalActiveQueries = new ArrayList(activeQueries);
        if (originalInactiveQueries != null)
            originalInactiveQueries.addAll(inactiveQueries);
        else
            originalInactiveQueries = new ArrayList(inactiveQueries);

        // Settings go to the preferences map as strings, or to project storage as typed values.
        // Exceptions are logged, and the method still returns true.
        try {
            Project prj = project;
            if (preferencesMap != null) {
                HashMap prefs = preferencesMap;
                savePreferences();
                String selected = (String) suggestSourceCombo.getSelectedItem();

                // At most one source flag becomes "1". Choosing the existing-queries label leaves
                // all three at "0".
                prefs.put(GOOGLE_SUGGEST_KEY, Integer.toString((selected.equals(GOOGLE_LABEL) ? 1 : 0)));
                prefs.put(OVERTURE_SUGGEST_KEY, Integer.toString((selected.equals(OVERTURE_LABEL) ? 1 : 0)));
                prefs.put(WORDTRACKER_SUGGEST_KEY, Integer.toString((selected.equals(WORDTRACKER_LABEL) ? 1 : 0)));
                // One width entry per column under COLUMN_WIDTH_PREFIX plus the column number,
                // e.g. keywords.w1 for the name column.
                for (int i = 0; i < queryTable.getColumnCount(); i++) {
                    TableColumn column = queryTable.getColumnModel().getColumn(i);
                    prefs.put(COLUMN_WIDTH_PREFIX + i, Integer.toString(column.getPreferredWidth(), 10));
                }
            } else if (prj != null) {

                ProjectStorage storage = prj.GetStorage();
                savePreferences();
                String selected = (String) suggestSourceCombo.getSelectedItem();
                storage.setBoolean(GOOGLE_SUGGEST_KEY, selected.equals(GOOGLE_LABEL));
                storage.setBoolean(OVERTURE_SUGGEST_KEY, selected.equals(OVERTURE_LABEL));
                storage.setBoolean(WORDTRACKER_SUGGEST_KEY, selected.equals(WORDTRACKER_LABEL));
                for (int i = 0; i < queryTable.getColumnCount(); i++) {
                    TableColumn column = queryTable.getColumnModel().getColumn(i);
                    storage.setInt(COLUMN_WIDTH_PREFIX + i, column.getPreferredWidth());
                }
            } else {
                return false;
            }
        } catch (Exception e) {
            AbstractApplication.log(Level.INFO, e.getMessage(), e);
        }

        return true;
    }

    // //////////////////////////////////////////////////////////////////////
    // User interface
    // /////////////////////////////////////////////////////////////////////

    private JPanel createQueryInputPanel() {
        JPanel queryPanel = new JPanel(new GridBagLayout());
        queryPanel.setVisible(editable);
        GridBagConstraints gbc = new GridBagConstraints();
        JLabel queryTextLabel = new JLabel(Messages.getString(bundle, TEXT_KEY));
        queryTextLabel.setVisible(editable);
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.insets = new Insets(4, 0, 0, 4);
        queryPanel.add(queryTextLabel, gbc);

        queryCombo = new JComboBox();
        queryCombo.setVisible(editable);
        // CustomComboBoxModel appends suggestions without selecting the first one, so filling the
        // popup leaves the selection alone.
        queryCombo.setModel(new CustomComboBoxModel());
        queryCombo.setRenderer(new SuggestionCellRenderer());
        queryCombo.setEditor(new ComboEdit());

        gbc.gridx = 1;
        gbc.gridy = 0;
        gbc.weightx = 1;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.insets = new Insets(4, 4, 0, 4);
        queryPanel.add(queryCombo, gbc);

        colorCombo = new ColorComboBox();

        colorCombo.AddCustomColor();
        colorCombo.setVisible(editable);
        gbc.gridx = 2;
        gbc.gridy = 0;
        gbc.weightx = 0;
        gbc.fill = GridBagConstraints.NONE;
        gbc.anchor = GridBagConstraints.EAST;
        gbc.insets = new Insets(4, 4, 0, 0);
        queryPanel.add(colorCombo, gbc);
        // Under the Aqua look on macOS, a 25-pixel strut sets a minimum row height.
        if (DisplayUtil.isMacOS() && DisplayUtil.isAquaLookAndFeel()) {
            gbc.gridx = 3;
            queryPanel.add(Box.createVerticalStrut(25), gbc);
        }

        colorCombo.AddActionListener(new ChangeColorFromComboAction());
        queryCombo.setFocusable(true);

        queryCombo.getEditor().getEditorComponent().addKeyListener(new SuggestionKeyListener());

        JLabel suggestionLabel = new JLabel(Messages.getString(bundle, "suggestion"));
        suggestionLabel.setVisible(editable);
        gbc.gridx = 0;
        gbc.gridy = 1;
        gbc.insets.left = 2;
        queryPanel.add(suggestionLabel, gbc);

        gbc.gridy = 1;
        gbc.gridx = 1;
        gbc.gridheight = 1;
        gbc.weightx = 0;
        gbc.gridwidth = 1;
        gbc.anchor = GridBagConstraints.WEST;
        gbc.fill = GridBagConstraints.NONE;
        gbc.insets.left = 4;
        queryPanel.add(createSuggestSourcePanel(), gbc);
        if (DisplayUtil.isMacOS() && DisplayUtil.isAquaLookAndFeel()) {
            gbc.gridx = 2;
            queryPanel.add(Box.createVerticalStrut(25), gbc);
        }
        return queryPanel;
    }

    
    /**
     * Creates the main panel for the query editing dialog
     * 
     * @return the constructed panel
     */
    public JPanel createMainPanel() {
        JPanel p = new JPanel(new GridBagLayout());
        p.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
        GridBagConstraints gbc = new GridBagConstraints();

        gbc.gridx = 0;
        gbc.gridy = 0;

        gbc.gridheight = 2;
        gbc.gridwidth = 3;
        gbc.weightx = 1;
        gbc.weighty = 0;
        gbc.anchor = GridBagConstraints.EAST;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.insets = new Insets(0, 4, 0, 0);

        JPanel queryPanel = createQueryInputPanel();
        p.add(queryPanel, gbc);

        // //////////////////////////////////////////
        // Register table
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.insets = new Insets(0, 4, 0, 0);

        tableModel = new MyTableModel();
        queryTable = new MyTable(tableModel);
        tableMouseListener = new TableMouseListener();
        queryTable.addMouseListener(tableMouseListener);
        queryCombo.setEditable(true);
        
        queryTable.setCellEditor(null);
        queryTable.getTableHeader().setDefaultRenderer(new HeaderRenderer());
        queryTable.setShowGrid(false);
        queryTable.setIntercellSpacing(new Dimension(0, 1));
        // selectionListener is created by its field initializer, so it already exists when this
        // runs.
        queryTable.getSelectionModel().addListSelectionListener(selectionListener);
        headerMouseListener = new HeaderSortListener();
        queryTable.getTableHeader().addMouseListener(headerMouseListener);
        queryTable.setRowSelectionAllowed(true);
        queryTable.setColumnSelectionAllowed(false);
        KeywordsTableRenderer renderer = new KeywordsTableRenderer();

        // String and Integer cells are drawn in the query's color; the Query-class column gets the
        // swatch renderer.
        queryTable.setDefaultRenderer(String.class, renderer);
        queryTable.setDefaultRenderer(Integer.class, renderer);
        queryTable.setDefaultRenderer(Query.GetInstancesClass(), new KeywordsColorTableRenderer());

        CustomScrollPane scrollPane = new CustomScrollPane(queryTable);
        gbc.gridx = 0;
        gbc.gridy = 3;
        gbc.gridwidth = 3;
        gbc.gridheight = 4;
        gbc.weightx = 1;
        gbc.weighty = 1;
        gbc.fill = GridBagConstraints.BOTH;
        gbc.insets = new Insets(2, 4, 4, 0);
        p.add(scrollPane, gbc);

        // //////////////////////////////////////////
        // Action buttons
        gbc.gridx = 3;
        gbc.gridy = 0;
        gbc.gridheight = 7;
        gbc.gridwidth = 1;
        gbc.weightx = 0;
        gbc.weighty = 0;
        gbc.anchor = GridBagConstraints.EAST;
        gbc.fill = GridBagConstraints.VERTICAL;
        gbc.insets = new Insets(0, 0, 0, 0);
        JPanel buttonsPanel = createActionButtonsPanel();
        p.add(buttonsPanel, gbc);

        gbc.gridx = 0;
        gbc.gridy = 7;

        // Arrow icons are loaded with the system class loader from the com/evdevel/ui resources.
        URL downURL = ClassLoader.getSystemResource("com/evdevel/ui/downarrow.png");
        ImageIcon iconDown = new ImageIcon(downURL);
        URL upURL = ClassLoader.getSystemResource("com/evdevel/ui/uparrow.png");
        ImageIcon iconUp = new ImageIcon(upURL);
        moveUpButton = new JButton(iconUp);
        URL topURL = ClassLoader.getSystemResource("com/evdevel/ui/movetoparrow.png");
        ImageIcon iconTop = new ImageIcon(topURL);
        moveTopButton = new JButton(iconTop);
        URL bottomURL = ClassLoader.getSystemResource("com/evdevel/ui/movebottomarrow.png");
        ImageIcon iconBottom = new ImageIcon(bottomURL);
        moveBottomButton = new JButton(iconBottom);

        moveUpButton.setIconTextGap(0);

        moveTopButton.addActionListener(new MoveTopListener());
        moveBottomButton.addActionListener(new MoveBottomListener());

        // The up/down pair and the top/bottom pair sit side by side with an 8-pixel gap between
        // the pairs.
        JPanel arrowsPanel = new JPanel(new GridLayout(1, 3, 8, 0));
        moveDownButton = new JButton(iconDown);
        moveDownButton.setIconTextGap(0);

        JPanel panelUp = new JPanel(new GridLayout(1, 2, 2, 0));
        JPanel panelBottom = new JPanel(new GridLayout(1, 2, 2, 0));
        panelUp.add(moveUpButton);
        panelUp.add(moveDownButton);
        panelBottom.add(moveTopButton);
        panelBottom.add(moveBottomButton);

        arrowsPanel.add(panelUp);
        arrowsPanel.add(panelBottom);

        moveUpButton.addActionListener(new MoveUpListener());
        moveDownButton.addActionListener(new MoveDownListener());

        arrowsPanel.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));

        showInactiveButton = new JButton(Messages.getString(bundle, SHOW_INACTIVE_KEY));
        gbc.gridy++;

        JPanel refreshPanel = new JPanel(new GridBagLayout());
        p.add(refreshPanel, gbc);
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.gridheight = 1;
        gbc.gridwidth = 1;
        gbc.fill = GridBagConstraints.NONE;
        refreshPanel.add(arrowsPanel, gbc);
        gbc.gridx = 1;
        gbc.gridy = 0;
        refreshPanel.add(showInactiveButton, gbc);
        gbc.gridx = 2;
        gbc.insets = new Insets(0, 10, 0, 0);

        gbc.anchor = GridBagConstraints.EAST;
        delimiterButton = new JButton(Messages.getString(bundle, "set.delimiter"));
        refreshPanel.add(delimiterButton, gbc);

        // The inactive-queries dialog receives this editor and works on inactiveQueries through
        // the package accessors.
        showInactiveButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                new EditInactiveQueriesDialog(EditQueries.this);
            }
        });

        delimiterButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                toggleDelimiter();
            }
        });

        initialCriterion = 0;
        initialAscending = true;

        Project prj = project;
        // With a preferences map or no project, the default widths and an ascending sort on column
        // 0 are used. Otherwise widths, column and order come from project storage, falling back
        // to the defaults, and any read error is logged.
        if (preferencesMap != null || prj == null) {

            for (int i = 0; i < queryTable.getColumnCount(); i++) {
                queryTable.getColumnModel().getColumn(i).setPreferredWidth(DEFAULT_COLUMN_WIDTHS[i]);
            }
            this.initialCriterion = 0;
            this.initialAscending = true;
        } else {
            try {
                ProjectStorage2 data = prj.GetProjectStorage();
                for (int i = 0; i < queryTable.getColumnCount(); i++) {
                    int width = data.getInt(COLUMN_WIDTH_PREFIX + i, DEFAULT_COLUMN_WIDTHS[i]);
                    queryTable.getColumnModel().getColumn(i).setPreferredWidth(width);
                }
                this.initialCriterion = data.getInt(CRITERION_KEY, 0);
                this.initialAscending = data.getBoolean(ORDER_KEY, true);
            } catch (Exception e) {
                AbstractApplication.log(Level.INFO, e.getMessage(), e);
            }
        }
        // initQueryComparator may swap in the project's comparator. The loaded column and order
        // are then applied to whichever comparator is in place.
        initQueryComparator();
        sortAndRefresh(initialCriterion, true, initialAscending);
        // removeButton starts disabled in createActionButtonsPanel. It is enabled here, corrected
        // from the real selection by updateButtonStates, and both Remove and Modify are forced off
        // when there are no active queries.
        removeButton.setEnabled(true);
        updateButtonStates();
        applyButtonSizes();
        if (activeQueries.isEmpty()) {
            modifyButton.setEnabled(false);
            removeButton.setEnabled(false);
        }
        return p;
    }

    /**
     * Picks the initial source from stored flags in the order Google, Overture, Wordtracker, and
     * otherwise existing queries. With a preferences map or no project, Google is chosen. The
     * settings button next to the combo is visible only while Wordtracker is selected.
     */
    private JPanel createSuggestSourcePanel() {
        boolean google = true;
        boolean overture = false;
        boolean wordtracker = false;
        Project prj = project;
        if (preferencesMap != null || prj == null) {
        } else {
            ProjectStorage2 data = prj.GetProjectStorage();
            google = data.getBoolean(GOOGLE_SUGGEST_KEY, true);
            overture = data.getBoolean(OVERTURE_SUGGEST_KEY, false);
            wordtracker = data.getBoolean(WORDTRACKER_SUGGEST_KEY, false);

        }
        suggestSourceCombo = new JComboBox();
        suggestSourceCombo.setVisible(editable);
        suggestSourceCombo.addItem(GOOGLE_LABEL);
        suggestSourceCombo.addItem(DEFAULT_SUGGEST_LABEL);
        suggestSourceCombo.addItem(WORDTRACKER_LABEL);

        JPanel panel = new JPanel(new GridBagLayout());
        panel.setVisible(editable);
        
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.ipadx = 5;
        panel.add(suggestSourceCombo, gbc);

        if (google)
            suggestSourceCombo.setSelectedItem(GOOGLE_LABEL);
        else if (overture)
            suggestSourceCombo.setSelectedItem(OVERTURE_LABEL);
        else if (wordtracker)
            suggestSourceCombo.setSelectedItem(WORDTRACKER_LABEL);
        else {
            // Fall back to suggestions from the existing queries.
            suggestSourceCombo.setSelectedItem(DEFAULT_SUGGEST_LABEL);
        }
        final JButton b = new JButton(Messages.getString(bundle, "pref.menu") + "...");
        
        SuggestionSourceListener sourceListener = new SuggestionSourceListener(b);
        suggestSourceCombo.addActionListener(sourceListener);
        b.addActionListener(new ActionListener() {
        
            public void actionPerformed(ActionEvent e) {
                showWordtrackerPrefs();
                    
            }
        
        });
        gbc.gridx = 1;
        gbc.gridy = 0;
        gbc.insets = new Insets(0, 10, 0, 0);
        panel.add(b, gbc);
        
         // Sets the button's initial visibility; SuggestionSourceListener keeps it in step
         // afterwards.
         b.setVisible(wordtracker);

        return panel;

    }

    /**
     * Under the Aqua look and feel, fixes the four arrow buttons at 24x22 in every size property.
     * Other looks keep the layout's own sizes.
     */
    private void applyButtonSizes() {

        if (DisplayUtil.isAquaLookAndFeel()) {
            moveUpButton.setMinimumSize(new Dimension(24, 22));
            moveUpButton.setMaximumSize(new Dimension(24, 22));
            moveUpButton.setPreferredSize(new Dimension(24, 22));
            moveUpButton.setSize(new Dimension(24, 22));
            moveDownButton.setMinimumSize(new Dimension(24, 22));
            moveDownButton.setMaximumSize(new Dimension(24, 22));
            moveDownButton.setPreferredSize(new Dimension(24, 22));
            moveDownButton.setSize(new Dimension(24, 22));
            moveTopButton.setMinimumSize(new Dimension(24, 22));
            moveTopButton.setMaximumSize(new Dimension(24, 22));
            moveTopButton.setPreferredSize(new Dimension(24, 22));
            moveTopButton.setSize(new Dimension(24, 22));
            moveBottomButton.setMinimumSize(new Dimension(24, 22));
            moveBottomButton.setMaximumSize(new Dimension(24, 22));
            moveBottomButton.setPreferredSize(new Dimension(24, 22));
            moveBottomButton.setSize(new Dimension(24, 22));

        }
    }

    /**
     * Stacks the command buttons in one column. Larger top insets of 16 start the export/import
     * group and the priority/generate group; the other buttons use 2.
     */
    private JPanel createActionButtonsPanel() {
        JPanel p = new JPanel(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();

        JPanel innerPanel = new JPanel(new GridBagLayout());
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.weighty = 1;
        // A gridheight of 0 is GridBagConstraints.REMAINDER, so the inner panel spans the rest of
        // the column.
        gbc.gridheight = 0;
        gbc.anchor = GridBagConstraints.NORTH;
        gbc.fill = GridBagConstraints.HORIZONTAL;

        p.add(innerPanel, gbc);

        addButton = new JButton(Messages.getString(bundle, "button.add"));
        addButton.setVisible(editable);
        AddAction aA = new AddAction();
        addButton.addActionListener(aA);
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.weighty = 0;
        gbc.gridheight = 1;
        gbc.insets = new Insets(2, 8, 0, 4);
        gbc.anchor = GridBagConstraints.NORTH;
        gbc.fill = GridBagConstraints.HORIZONTAL;

        innerPanel.add(addButton, gbc);

        removeButton = new JButton(Messages.getString(bundle, "button.remove"));
        // Stays disabled until createMainPanel and updateButtonStates evaluate the selection.
        removeButton.setEnabled(false);
        RemoveAction rA = new RemoveAction();
        removeButton.addActionListener(rA);
        // Each following button goes below the previous one.
        gbc.gridy = GridBagConstraints.RELATIVE;
        innerPanel.add(removeButton, gbc);

        modifyButton = new JButton(MODIFY_BUTTON_LABEL);
        ModifyAction mA = new ModifyAction();
        modifyButton.addActionListener(mA);
        innerPanel.add(modifyButton, gbc);

        exportButton = new JButton(Messages.getString(bundle, "button.export") + "...");
        ExportAction eA = new ExportAction();
        exportButton.addActionListener(eA);

        importButton = new JButton(Messages.getString(bundle, "button.import"));
        importButton.setVisible(editable);
        ImportAction iA = new ImportAction();
        importButton.addActionListener(iA);

        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.insets.top = 16;

        innerPanel.add(exportButton, gbc);

        gbc.insets.top = 2;
        innerPanel.add(importButton, gbc);

        gbc.insets.top = 16;
        priorityButton = createPriorityButton();

        innerPanel.add(priorityButton, gbc);

        generateButton = new JButton(Messages.getString(bundle, "button.generate") + "...");
        generateButton.setVisible(editable);
        
        gbc.insets.top = 2;
        innerPanel.add(generateButton, gbc);

        generateButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {

                // Joins the names of the selected rows, read from model column 1, with spaces to
                // form the builder's starting text. Rows "red shoes" and "boots" give "red shoes
                // boots". With no selection, the field starts empty.
                int[] rows = queryTable.getSelectedRows();
                StringBuffer kwords = new StringBuffer();
                if (queryTable.getRowCount() > 0) {

                    for (int i = 0; i < rows.length; i++) {

                        Object obj = tableModel.getValueAt(rows[i], 1);
                        kwords.append(obj.toString() + " ");
                    }
                }

                KeywordBuilder kB = new KeywordBuilder(parentDialog);
                kB.setKeywords(kwords.toString().trim());
                kB.showDialog();
            }
        });
        return p;
    }

    /**
     * The import dialog receives this editor and the parent dialog, and is started at once.
     */
    public void importFromGoogle() {
        (new GoogleImportDialog(parentDialog, this)).start();
    }

    private void importFromOverture() {
        (new OvertureImportDialog(parentDialog, this)).start();
    }

    private void importFromWordtracker() {
        (new WordtrackerImportDialog(parentDialog, this)).start();
    }

    /**
     * Flips the delimiter flag on each selected row's query, then refreshes with the current
     * column. Both table renderers draw delimiter rows with a bottom line.
     */
    private void toggleDelimiter() {
        int[] rows = queryTable .getSelectedRows();
        for (int i = 0 ; i < rows.length ; i++) {
            int row = rows[i] ;
            Query q = ((Query)tableModel.GetRow(row)) ;
            q.SetDelimiter(! q.IsDelimiter()) ;                
        }
        refreshSorted(queryComparator.getCriterion(), true) ;
    }
    
    /**
     * A preferences map means a fresh ascending sort on column 0. Otherwise the field is replaced
     * by the comparator the project returns, so project must be non-null on that path.
     */
    private void initQueryComparator() {
        if (queryComparator == null) {
            queryComparator = new QueryComparator();
        }
        if (preferencesMap != null) {
            queryComparator.setAscending(true);
            queryComparator.setCriterion(0);
        } else {
            queryComparator = project .GetQueryComparator() ;
        }
    }

    /**
     * Stores the sort column and order; in the map the order is "1" or "0". For a project it also
     * marks the query preferences as changed when either value differs from what createMainPanel
     * loaded, e.g. loaded column 0 ascending and now column 1 gives true.
     */
    private void savePreferences() {
        HashMap prefs = preferencesMap;
        if (prefs != null) {
            prefs.put(CRITERION_KEY, Integer.toString(queryComparator.getCriterion(), 10));
            prefs.put(ORDER_KEY, Integer.toString((queryComparator.isAscending() ? 1 : 0)));
        } else {
            ProjectStorage data = project.GetStorage();
            int criterion = queryComparator.getCriterion();
            boolean ascending = queryComparator.isAscending();
            data.setInt(CRITERION_KEY, criterion);
            data.setBoolean(ORDER_KEY, ascending);
            project.SetQueriesPreferencesChanged(initialCriterion != criterion || initialAscending != ascending);
        }
    }

    // Reindex queries based on the sort order.
    private void reindexQueries() {
        boolean isAscending = queryComparator.isAscending();
        int size = visibleQueries.size();
        for (int i = 0; i < size; ++i) {
            Query q = (Query) visibleQueries.get(i);
            if (isAscending) {
                q.SetIndex(i + 1);
            } else { // descending order, reindex from top
                q.SetIndex(size - i);
            }
        }
    }

    // Swap 2 query indices.
    // If they have the same index reindex all queries first.
    private void swapIndices(Query q1, Query q2) {
        if (q1.GetIndex() == q2.GetIndex()) {
            reindexQueries();
        }
        int aux = q1.GetIndex();
        q1.SetIndex(q2.GetIndex());
        q2.SetIndex(aux);
    }

    /**
     * One more than the largest index among active queries, so new queries come after existing
     * ones. An empty list, or one where every index is 0 or less, yields 1.
     */
    int nextIndex() {
        int nextIndex = 0;
        for (Iterator it = activeQueries.iterator(); it.hasNext();) {
            Query query = (Query) it.next();
            int index = query.GetIndex();
            if (nextIndex < index)
                nextIndex = index;
        }
        return nextIndex + 1;
    }

    // //////////////////////////////////////////////////////////////////////
    // Update interface
    // /////////////////////////////////////////////////////////////////////

    private void showWordtrackerPrefs() {
        if (wordtrackerPrefsDialog == null)
            wordtrackerPrefsDialog = new WordtrackerPrefsDialog(parentDialog);

        wordtrackerPrefsDialog.Show();
    }

    /**
     * The move arrows need a selection, at least one active query and sorting on column 0. Under
     * any other sort they are disabled and their tooltips switch to the moving-disabled text.
     * Remove depends only on the selection.
     */
    private void updateButtonStates() {
        boolean thereAreRowsSelected = queryTable.getSelectedRows().length > 0 && queryTable.getRowCount() > 0;
        boolean movingEnabled = activeQueries.size() > 0 && thereAreRowsSelected
                && queryComparator.getCriterion() == 0 && queryTable.getRowCount() > 0;

        moveUpButton.setEnabled(movingEnabled);
        moveDownButton.setEnabled(movingEnabled);
        moveTopButton.setEnabled(movingEnabled);
        moveBottomButton.setEnabled(movingEnabled);
        removeButton.setEnabled(thereAreRowsSelected);

        updateModifyButton();
        updateTooltips(movingEnabled);
    }

    /**
     * With readOnly, any selection enables Modify. Otherwise Modify is disabled when nothing is
     * selected, or when any selected query exists in the project's stored queries. Multi-row
     * selections switch the label to the inactive text.
     */
    private void updateModifyButton() {
        if (readOnly) {
            boolean thereAreRowsSelected0 = queryTable.getSelectedRows().length > 0
                    && queryTable.getRowCount() > 0;
            modifyButton.setEnabled(thereAreRowsSelected0);
            updateModifyText();
            return;
        }

        int[] rows = queryTable.getSelectedRows();
        if (rows == null || rows.length == 0) {
            modifyButton.setEnabled(false);
            updateModifyText();
            return;
        }

        boolean isDefined = false;
        // The loop stops at the first selected query the project defines.
        for (int i = 0; i < rows.length && !isDefined; i++) {
            int row = rows[i];
            Query q = (Query) tableModel.GetRow(row);
            String name = q.GetName();
            isDefined = isQueryDefined(name);
        }

        // A defined query forces the plain Modify label, even for a multi-row selection.
        if (isDefined) {
            modifyButton.setEnabled(false);
            modifyButton.setText(MODIFY_BUTTON_LABEL);
        } else {
            modifyButton.setEnabled(true);
            updateModifyText();
        }
    }

    private void updateTooltips(boolean movingEnabled) {
        if (movingEnabled) {
            moveUpButton.setToolTipText(Messages.getString(bundle, "tooltip.moveup"));
            moveDownButton.setToolTipText(Messages.getString(bundle, "tooltip.movedown"));
            moveTopButton.setToolTipText(Messages.getString(bundle, "tooltip.movetop"));
            moveBottomButton.setToolTipText(Messages.getString(bundle, "tooltip.movebot"));
        } else {
            moveUpButton.setToolTipText(MOVING_DISABLED_TIP);
            moveDownButton.setToolTipText(MOVING_DISABLED_TIP);
            moveTopButton.setToolTipText(MOVING_DISABLED_TIP);
            moveBottomButton.setToolTipText(MOVING_DISABLED_TIP);
        }
    }
   

    /**
     * Sets the sort order, then sorts and refreshes the table.
     * 
     * @param column
     * @param log
     * @param ascending
     */
    public void sortAndRefresh(int column, boolean log, boolean ascending) {
        queryComparator.setAscending(ascending);
        refreshSorted(column, log);
    }

    /**
     * Same re-sort as refreshSorted, but without saving or restoring the selection and without
     * updating buttons. Background priority lookups call it after changing a priority.
     */
    private void resortQueries(int column, boolean log) {
        visibleQueries.clear();
        visibleQueries.addAll(activeQueries);
        queryComparator.setCriterion(column);
        // A log value of false marks a user-driven re-sort. Choosing the column the comparator
        // reports as its last criterion reverses the order.
        if (!log && column == queryComparator.getLastCriterion()) {
            queryComparator.setAscending(!queryComparator.isAscending());

        }

        Collections.sort(visibleQueries, queryComparator);
        tableModel.SetData(visibleQueries);

    }

    /**
     * Rebuilds visibleQueries from activeQueries, sorts it and pushes it to the model, keeping the
     * selection on the same Query object. A selected "shoes" at row 2 that sorts to row 0 is
     * reselected at row 0.
     */
    void refreshSorted(int column, boolean log) {
        int selectedRow = -1;
        if (queryTable.getSelectedRowCount() > 0) {
            selectedRow = queryTable.getSelectedRow();
            if (selectedRow >= 0) {
                // The query is remembered as an object, not by row number, because the row changes
                // with the sort.
                previousSelectedQuery = (Query) visibleQueries.get(selectedRow);
            } else {
                previousSelectedQuery = null;
            }
        }

        visibleQueries.clear();
        visibleQueries.addAll(activeQueries);
        queryComparator.setCriterion(column);
        if (!log && column == queryComparator.getLastCriterion()) {
            queryComparator.setAscending(!queryComparator.isAscending());

        }

        Collections.sort(visibleQueries, queryComparator);
        selectedRow = -1;
        if (previousSelectedQuery != null) {
            selectedRow = visibleQueries.indexOf(previousSelectedQuery);
        }
        tableModel.SetData(visibleQueries);
        if (selectedRow >= 0) {
            // Selection is restored on the name column, then button states follow the new
            // selection.
            queryTable.changeSelection(selectedRow, 1, false, false);
        }
        updateButtonStates();
    }

    /**
     * Adds the trimmed text of the combo editor with the chosen color. A duplicate name shows an
     * error and leaves the text in place; success clears the field. Returns whether a query was
     * added.
     */
    private boolean addQueryFromInput() {
        Object obj = queryCombo.getEditor().getItem();
        if (obj == null)
            return false;
        String name = obj.toString();
        name = name.trim();
        if (name.length() <= 0)
            return false;
        Query query = new Query(name);

        Color color = colorCombo.GetSelectedColor();
        query.SetColor(color.getRed(), color.getGreen(), color.getBlue());
        if (queryByName.containsKey(name)) {
            JOptionPane.showMessageDialog(UserInterface.getMainFrame(), bundle
                    .getString(ADD_EXISTS_KEY), bundle.getString(ERROR_KEY),
                    JOptionPane.ERROR_MESSAGE);
            return false;
        }

        queryCombo.getEditor().setItem("");
        addQuery(query);
        refreshSorted(queryComparator.getCriterion(), true);

        return true;
    }

    /**
     * Removes the active queries whose names match the selected rows, working from the last
     * selected row back. It then refreshes and selects the row above the first removed one:
     * removing rows 3 and 4 selects row 2.
     */
    private void removeSelectedQueries() {
        int[] rows = queryTable.getSelectedRows();

        if (rows.length <= 0)
            return;

        int row0 = rows[0];
        String queryText;
        Query query;

        for (int i = rows.length - 1; i >= 0; i--) {

            // Names are read through the model before any refresh, so the row numbers still match
            // the displayed list.
            queryText = (String) tableModel.getValueAt(rows[i], 1);

            for (int j = 0; j < activeQueries.size(); j++) {
                query = (Query) activeQueries.get(j);
                if (query.GetName().equals(queryText)) {
                    queryByName.remove(query.GetName());
                    activeQueries.remove(query);
                }
            }
        }

        refreshSorted(queryComparator.getCriterion(), true);

        if (activeQueries.isEmpty()) {
            modifyButton.setEnabled(false);
            removeButton.setEnabled(false);
        }

        if (queryTable.getRowCount() > 0) {
            queryTable.changeSelection(row0 - 1, 0, false, false);
        }
        queryCombo.getEditor().setItem("");

        updateButtonStates();
    }

    /**
     * Central insertion path. It trims the name, skips duplicates, reuses the project's id for a
     * known name, gives the query the next free index, and records it in both the active list and
     * the name map. It does not refresh the table, so callers sort afterwards.
     */
    private void addQuery(Query query) {
        if (query == null)
            return;

        String name = query.GetName();
        if (name == null)
            return;

        name = name.trim();
        if (name.length() == 0)
            return;

        if (queryByName.get(name) != null)
            return;

        int queryId = lookupQueryId(name);
        if (queryId != -1)
            query.SetID(queryId);

        query.SetName(name);
        query.SetIndex(nextIndex());
        activeQueries.add(query);
        // Add the new query to the map as well!
        queryByName.put(query.GetName(), query);

    }

    /**
     * With more than one row selected the button reads as the inactive label, and ModifyAction
     * then deactivates those rows instead of opening the edit dialog.
     */
    private void updateModifyText() {
        if (queryTable.getSelectedRows().length > 1) {
            modifyButton.setText(INACTIVE_LABEL);
        } else
            modifyButton.setText(MODIFY_BUTTON_LABEL);
        return;

    }

    /**
     * Opens UrlImportDialog with this editor, then re-sorts with the current column and order.
     */
    public void importFromUrl() {
        new UrlImportDialog(this);
        sortAndRefresh(queryComparator.getCriterion(), true, queryComparator.isAscending());
    }

    // //////////////////////////////////////////////////////////////////////
    // Sortable Table class
    // //////////////////////////////////////////////////////////////////////

    private static class MyTableModel extends AbstractTableModel {
        private ArrayList mModelList = new ArrayList();

        public void SetData(final ArrayList data) {
            // Off the event thread, the copy and the event are posted with invokeLater, so the
            // list passed in is read when that runnable runs, not at the time of the call.
            if (EventQueue.isDispatchThread()) {
                mModelList.clear();
                mModelList.addAll(data);
                fireTableDataChanged();
            } else {
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        mModelList.clear();
                        mModelList.addAll(data);
                        fireTableDataChanged();
                    }
                });
            }
        }

        public int getColumnCount() {
            return COLUMN_NAME_KEYS.length;
        }

        public int getRowCount() {
            return mModelList.size();
        }

        public String getColumnName(int col) {
            return Messages.getString(bundle, COLUMN_NAME_KEYS[col]);
        }

        public Class getColumnClass(int columnIndex) {
            return COLUMN_CLASSES[columnIndex];
        }

        public Object GetRow(int index) {
            return mModelList.get(index);
        }

        public Object getValueAt(int rowIndex, int colIndex) {
            Object element = mModelList.get(rowIndex);
            // Column 0 shows the 1-based row position, not the query's stored index.
            if (colIndex == 0) {
                return IntegerUtils.valueOf(rowIndex + 1);
            }
            if (element == null)
                return null;

            Query q;
            if (colIndex == 1) {
                q = (Query) element;
                return q.GetName();
            }
            if (colIndex == 2) {
                q = (Query) element;
                return IntegerUtils.valueOf(q.GetPriority());
            }
            if (colIndex == 3) {
                // Column 3 returns the whole Query, which KeywordsColorTableRenderer draws as a
                // color swatch.
                return element;
            }
            return null;
        }
    }

    /**
     * Case-insensitive prefix match over every name in queryByName, active and inactive: "sh"
     * matches "Shoes" and "shirt". The results are not sorted, so they follow the HashMap's
     * iteration order.
     */
    private Vector suggestFromQueries(String sample) {
        Vector suggested = new Vector();
        for (Iterator it = queryByName.values().iterator(); it.hasNext();) {
            Query q = (Query) it.next();
            String name = q.GetName();
            if (name.toLowerCase().startsWith(sample.toLowerCase()))
                suggested.add(new Suggestion(name, ""));
        }
        return suggested;
    }

    /**
     * Blank input returns an empty vector without making a request. Each returned string is split
     * on ':' into a number and a keyword, e.g. "1200:cheap flights" becomes keyword "cheap
     * flights" with description "1200". The results are then sorted by that number, highest first.
     */
    public Vector suggestFromWordtracker(String string) {
        Vector result = new Vector();

        if (string == null) {
            return result;
        }
        string = string.trim();
        if (string.length() == 0) {
            return result;
        }

        result = WordtrackerClient.getSuggestions(
                Application.GetDefaultProxySettings(), string, WordtrackerPrefsDialog.GetWordtrackerKey());
        int size = result.size();

        for (int i = 0; i < size; ++i) {
            String suggested = (String) result.get(i);
            String[] strings = suggested.split(":");
            Suggestion sug = new Suggestion(strings[1], strings[0]);
            result.set(i, sug);
        }
        Collections.sort(result, SuggestionComparator.getInstance());
        return result;
    }

    /**
     * Same flow as the Wordtracker lookup, but the "number:keyword" strings come from
     * UrlUtils.getSuggestions through the default proxy settings.
     */
    public Vector suggestFromOverture(String string) {
        Vector result = new Vector();

        if (string == null) {
            return result;
        }
        string = string.trim();
        if (string.length() == 0) {
            return result;
        }

        result = UrlUtils.getSuggestions(Application.GetDefaultProxySettings(), string);
        int size = result.size();

        for (int i = 0; i < size; ++i) {
            String suggested = (String) result.get(i);
            String[] strings = suggested.split(":");
            Suggestion sug = new Suggestion(strings[1], strings[0]);
            result.set(i, sug);
        }
        Collections.sort(result, SuggestionComparator.getInstance());
        return result;
    }

    /**
     * Requests Google completions for the URL-encoded term, reads the whole reply into one string
     * and parses it. The GetMethod is stored in priorityHttpMethod so that a priority lookup in
     * progress can be aborted. Any failure is logged at INFO level and yields an empty vector.
     */
    public Vector suggestFromGoogle(String string) {
        Vector result = new Vector();

        if (string == null) {
            return result;
        }
        string = string.trim();
        if (string.length() == 0) {
            return result;
        }

        try {

            String urlString = "http://www.google.com/complete/search?hl=en&js=true&qu="
                    + URLEncoder.encode(string, "UTF-8");
            URL url = new URL(urlString);
            ProxySettings data = Application.GetDefaultProxySettings();
            priorityHttpMethod = new GetMethod(url.toString());
            BufferedReader in = StreamUtil.openReader(url, 5000, 1, "UTF-8",
                    data, null, priorityHttpMethod);
            String line;
            StringBuffer buf = new StringBuffer();
            while ((line = in.readLine()) != null) {

                buf.append(line);
            }
            in.close();
            result = parseGoogleSuggestions(buf.toString());

        } catch (Exception e) {
            // nothing we can do here, log and continue
            AbstractApplication.log(Level.INFO, "Cannot get suggestions from Google for:" + string, e);
        }
        return result;
    }

    /**
     * Takes the first "new Array(n, ...)" group of the reply and reads its quoted values in pairs,
     * keyword then result text. For "new Array(2, "car", "10 results", "cart", "5 results")" this
     * gives car/10 results and cart/5 results, sorted so 10 comes before 5. A reply without such a
     * group gives an empty vector.
     */
    private Vector parseGoogleSuggestions(String text) {
        text = text.replaceAll("&nbsp;", " ");
        Vector result = new Vector();
        Pattern p = Pattern.compile("new Array[(]\\d+,(.*?)[)]");
        Matcher m = p.matcher(text);
        String match = null;
        while (m.find()) {
            match = m.group(1);
            break;
        }

        if (match == null) {
            return result;
        }

        // The added comma lets the last quoted value match the "value", pattern.
        match += ",";
        Pattern p2 = Pattern.compile("\"(.*?)\",");
        m = p2.matcher(match);
        // Each loop pass consumes two matches. A keyword without a following value ends the loop
        // and is dropped.
        while (m.find()) {
            String keyword = m.group(1);
            String num = null;
            if (m.find()) {
                num = m.group(1);
            } else
                break;
            keyword = keyword.trim();
            num = num.trim();
            Suggestion suggest = new Suggestion(keyword, num);
            result.add(suggest);
        }
        Collections.sort(result, SuggestionComparator.getInstance());
        return result;
    }

    /**
     * Chooses the lookup by the combo's label. Anything that does not match an online source
     * label, including the existing-queries label, searches the local names.
     */
    private Vector fetchSuggestions(String string) {
        String where = (String) suggestSourceCombo.getSelectedItem();

        Vector suggestions;
        if (where.equals(GOOGLE_LABEL)) {
            suggestions = suggestFromGoogle(string);
        } else if (where.equals(OVERTURE_LABEL)) {
            suggestions = suggestFromOverture(string);
        } else if (where.equals(WORDTRACKER_LABEL)) {
            suggestions = suggestFromWordtracker(string);
        } else {
            suggestions = suggestFromQueries(string);
        }
        return suggestions;

    }

    /**
     * Replaces the combo's items with the suggestions and opens the popup; no suggestions closes
     * it. Elsewhere the popup is capped at 10 rows. On Linux it shows one row fewer for 3 to 10
     * items, e.g. 5 rows become 4, and it pads one or two results with two blank entries for a
     * two-row popup.
     */
    private void showSuggestions(Vector items) {
        queryCombo.removeAllItems();

        int size = items.size();
        if (size == 0) {
            // hide suggestions' popup as there aren't any suggestions
            try {
                queryCombo.hidePopup();
            } catch (Exception e) {
                // Ignore
            }
            return;
        }

        // add all search suggestions to search textfield
        for (int i = 0; i < size; i++)
            queryCombo.addItem(items.elementAt(i));

        // set the maximum number of suggestions
        if (DisplayUtil.isLinux()) {
            if (size > 2 && size <= 10)
                queryCombo.setMaximumRowCount(size - 1);
            else if (size <= 2) {

                queryCombo.addItem("");
                queryCombo.addItem("");
                queryCombo.setMaximumRowCount(2);
            }

            else
                queryCombo.setMaximumRowCount(10);

        } else {

            if (size <= 10)
                queryCombo.setMaximumRowCount(size);
            else
                queryCombo.setMaximumRowCount(10);

        }

        // While the parent dialog is hidden, the items stay in the combo but the popup is not
        // opened.
        if (!parentDialog.isVisible()) {

            return;
        }

        try {
            if (!queryCombo.isPopupVisible())
                queryCombo.showPopup();
        } catch (Exception ex) {
            // Ignore
        }
    }

    /**
     * Reads the typed text and fetches suggestions on the calling thread, which may mean a network
     * request. UI changes are handed to the event thread with invokeLater. Empty text only closes
     * the popup.
     */
    public void refreshSuggestions() {

        Object obj = queryCombo.getEditor().getItem();

        if (obj == null)
            return;
        final String string = obj.toString();
        if (string.length() == 0) {

            SwingUtilities.invokeLater(new Runnable() {

                public void run() {

                    try {

                        queryCombo.hidePopup();
                    } catch (Exception ex) {
                        // Ignore
                    }
                }
            });
            return;
        }

        final Vector items = fetchSuggestions(string);
        SwingUtilities.invokeLater(new Runnable() {

            public void run() {

                showSuggestions(items);
            }
        });

    }

    /**
     * Shared listener; TableMouseListener also calls it directly with null after single clicks.
     */
    private SelectionListenerHolder selectionListener = new SelectionListenerHolder();

    private DelayedSuggestionTask suggestTask = new DelayedSuggestionTask();

    /* restart the delayed suggestion lookup */

    public void scheduleSuggestions() {
        suggestTask.cancel();
        suggestTask = new DelayedSuggestionTask();
        suggestTask.start();
    }

    // //////////////////////////////////////////////////////////////////////
    // Actions
    // /////////////////////////////////////////////////////////////////////

    public void onAddClicked() {
        if (!addQueryFromInput())
            return;

        if (queryTable.getRowCount() > 0) {
            removeButton.setEnabled(true);
            modifyButton.setEnabled(true);
        }

    }

    /**
     * This will save the encoding option
     */

    private void saveEncoding() {
        Project prj = project;
        if (preferencesMap == null && prj != null) {
            prj.GetProjectStorage().setString("encoding", encoding);
        } else if (preferencesMap != null) {
            preferencesMap.put("encoding", encoding);
        }
    }

    /**
     * This will load the encoding option UTF8, ISO88591 etc
     * 
     */
    private void loadEncoding() {
        Project prj = project;
        if (preferencesMap == null && prj != null) {
            ProjectStorage2 ps = prj.GetProjectStorage();
            encoding = ps.getString("encoding", "UTF-8");

        } else {

            encoding = "UTF-8";
        }
    }

    /**
     * Lets the user choose the encoding to be used when importing from a file
     * 
     */
    private void chooseEncoding() {
        Object result = JOptionPane.showInputDialog(parentDialog, Messages
                .getString(bundle, "choose.encoding"), Messages
                .getString(bundle, "choose.encoding"), JOptionPane.PLAIN_MESSAGE, null,
                encodings, encoding);
        if (result == null)
            return;
        encoding = (String) result;
        saveEncoding();
    }

    /**
     * Checks whether a query may be edited: always when readOnly is set,
     * otherwise only if the query is not defined in the project.
     * 
     * @param name
     * @return
     */
    private boolean isEditableQuery(String name) {

        if (readOnly) {
            return true;
        }

        return !isQueryDefined(name);

    }

    /**
     * @param name
     * @return
     */
    private boolean isQueryDefined(String name) {
        if (cachedQueries == null && project != null)
            cachedQueries = project.GetQueries(null);

        if (cachedQueries == null)
            return false;

        return cachedQueries.GetQuery(name) != null;

    }

    // ///////////////////////////////////////////////////////////////
    // Import/Export
    // //////////////////////////////////////////////////////////////
    private boolean isTextFile(File file) {
        FileInputStream in = null;
        try {
            in = new FileInputStream(file);
        } catch (Exception e) {
        }
        if (in == null)
            return true;

        int c;
        try {
            while ((c = in.read()) != -1)
                if (c > 0x7F) {
                    closeQuietly(in);
                    return false;
                }
        } catch (Exception e) {
            closeQuietly(in);
            return true;
        }
        closeQuietly(in);
        return true;
    }

    /**
     * Closes the stream and ignores any failure; null is accepted.
     */
    private void closeQuietly(InputStream in) {
        if (in == null)
            return;
        try {
            in.close();
        } catch (Exception e) {
        }
    }

    /**
     * The project takes precedence over the preferences map. With neither, nothing is stored.
     */
    public void setLastImportPath(String path) {
        if (project != null)
            project.GetStorage().setString(IMPORT_LAST_PATH_KEY, path);
        else if (preferencesMap != null)
            preferencesMap.put(IMPORT_LAST_PATH_KEY, path);
    }

    /**
     * Falls back to the user's home directory when nothing is stored or a key is missing.
     */
    public String getLastImportPath() {
        String result = userHomeDir;
        if (project != null)
            result = project.GetStorage().getString(IMPORT_LAST_PATH_KEY, userHomeDir);
        else if (preferencesMap != null) {
            String value = (String) preferencesMap.get(IMPORT_LAST_PATH_KEY);
            if (value != null)
                result = value;
        }

        return result;
    }

    /**
     * Determines if a line uses the tabs or comma as its separator.
     * 
     * @param line

     * @return The separator string, or an empty string if none is detected.
     */
    private String detectSeparator(String line) {

        if (line.indexOf("\t") != -1)
            return "\t";

        else {

            Pattern p = Pattern.compile(".*[,]\\d+[,]\\d+\\s\\d+\\s\\d+",
                    Pattern.DOTALL);
            Matcher m = p.matcher(line);
            if (m.find())
                return ",";

        }
        return "";
    }

    /**
     * Import keywords, one per line.
     * 
     * @param words
     */
    public void importKeywordsFromText(String words) {
        words = words.trim();
        if (words.length() == 0)
            return;
        String[] list = words.split("\n");
        String keyword;
        for (int i = 0; i < list.length; i++) {
            keyword = list[i].trim();
            if (!queryByName.containsKey(keyword) && keyword.length() > 0) {
                addQuery(new Query(keyword ,0));

            }
        }

        sortAndRefresh(queryComparator.getCriterion(), true, queryComparator.isAscending());
    }

    /** Imports keywords from a file. */
    public void importKeywordsFromFile() {
        JFileChooser fc = new JFileChooser(getLastImportPath());
        fc.addChoosableFileFilter(new ExtensionFileFilter("TXT " + Messages.getString(bundle, "files"), ".txt"));
        if (fc.showOpenDialog(importButton) != JFileChooser.APPROVE_OPTION)
            return;
        File file = fc.getSelectedFile();
        BufferedReader is = null;

        try {
            if (file != null) {
                if (file.exists() && file.canRead()) {
                    // The encoding prompt appears only for files containing bytes above 0x7F;
                    // otherwise the current encoding is used.
                    if (!isTextFile(file))
                        chooseEncoding();

                    // The path is remembered before reading, so even a failed import starts the
                    // next file chooser there.
                    setLastImportPath(file.getAbsolutePath());

                    is = new BufferedReader(new InputStreamReader(InputStreamWrapper.wrap(new FileInputStream(file)), encoding));
                    String line;
                    String keywordName;
                    String separator = null;
                    while ((line = is.readLine()) != null) {
                        line = line.trim();
                        if (line.length() == 0)
                            continue;
                        if (separator == null)
                            separator = detectSeparator(line);
                        keywordName = null;
                        int priority = 0;
                        int color_r = 0;
                        int color_g = 0;
                        int color_b = 0;
                        // StringTokenizer skips empty fields, so "shoes\t\t5" still reads 5 as the
                        // priority.
                        if (separator.length() > 0) {
                            StringTokenizer st = new StringTokenizer(line,
                                    separator);
                            keywordName = st.nextToken().trim();
                            if (st.hasMoreTokens())
                                try {
                                    priority = IntegerUtils.valueOf(st.nextToken());
                                } catch (Exception e) {
                                }
                            if (st.hasMoreTokens())
                                try {
                                    String tmpToken = st.nextToken();
                                    StringTokenizer st2 = new StringTokenizer(
                                            tmpToken, " ");
                                    if (st2.hasMoreTokens())
                                        color_r = IntegerUtils
                                                .valueOf(st2.nextToken());
                                    if (st2.hasMoreTokens())
                                        color_g = IntegerUtils
                                                .valueOf(st2.nextToken());
                                    if (st2.hasMoreTokens())
                                        color_b = IntegerUtils
                                                .valueOf(st2.nextToken());
                                } catch (Exception e) {
                                }

                        } else
                            keywordName = line;

                        // Names already in either working list, or empty after trimming, are
                        // skipped without a message.
                        if (!queryByName.containsKey(keywordName)
                                && keywordName.length() > 0) {
                            Query query = new Query(keywordName ,priority);
                            query.SetColor(color_r, color_g, color_b);
                            addQuery(query);

                        }

                    }
                    sortAndRefresh(queryComparator.getCriterion(), true,
                            queryComparator.isAscending());
                } else {

                    // A missing or unreadable file gets a warning dialog instead of an import.
                    JOptionPane.showMessageDialog(UserInterface.getMainFrame(), bundle
                            .getString(TARGET_ERROR_TEXT_KEY), bundle
                            .getString(TARGET_ERROR_TITLE_KEY),
                            JOptionPane.WARNING_MESSAGE);

                }
            }
        } catch (Exception e) {
            // Exception has occured while doing the import
            AbstractApplication.log(Level.WARNING, Messages.getString(bundle,
                    IMPORT_ERROR_KEY)
                    + " " + file.getPath(), e);

        } finally {
            // The reader is closed whether the import succeeded or failed.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    // Failed to close the reader, nothing to do
                }
            }
        }
    }

    /**
     * Built once on first request, with four help topic ids for the keyword settings.
     */
    public ContextHelp2 GetContextHelp() {
        if (contextHelp != null)
            return contextHelp;

        contextHelp = new ContextHelp2();
        contextHelp.add(ContextHelp.create("project-settings-kw", null));
        contextHelp.add(ContextHelp.create("project-settings-kw1", null));
        contextHelp.add(ContextHelp.create("project-settings-kw2", null));
        contextHelp.add(ContextHelp.create("project-settings-kw3", null));

        return contextHelp;
    }

    private ContextHelp2 contextHelp;

    // ///////////////////////////////////////////////////////////////
    // Contained classes
    // ///////////////////////////////////////////////////////////////
    static class KeywordEntry {
        private String name;

        private int wordCount;

        public KeywordEntry(String keywordName) {
            name = keywordName.trim();

            int space = 0;
            Matcher matcher = Pattern.compile(" ").matcher(keywordName);
            while (matcher.find())
                ++space;
            wordCount = space + 1;
        }

        public String getName() {
            return name;
        }

        public int getWordCount() {
            return wordCount;
        }

        public String toString() {
            return name;
        }
    }

    /**
     * Sorts builder rows by name ignoring case (column 0) or by word count (column 1); any other
     * column leaves rows equal. Choosing the same column again flips the order, and a new column
     * starts ascending.
     */
    static class KeywordRowComparator implements Comparator {
        private int sortColumn = -1;

        private boolean sortAscending = true;

        public void setSortColumn(int col) {
            if (col == sortColumn)
                setSortAscending(!sortAscending);
            else
                setSortAscending(true);

            sortColumn = col;
        }

        public void setSortAscending(boolean asc) {
            sortAscending = asc;
        }

        public int getSortColumn() {
            return sortColumn;
        }

        public boolean isSortAscending() {
            return sortAscending;
        }

        public int compare(Object o1, Object o2) {
            KeywordEntry e1 = (KeywordEntry) o1;
            KeywordEntry e2 = (KeywordEntry) o2;
            int cmp = 0;

            // Multiplying by -1 reverses every comparison for descending order.
            int mult = sortAscending ? 1 : -1;

            // Sort on name
            if (sortColumn == 0) {
                cmp = e1.getName().compareToIgnoreCase(e2.getName());
                cmp *= mult;
            }

            // Sort on words
            else if (sortColumn == 1) {
                cmp = e1.getWordCount() - e2.getWordCount();
                cmp *= mult;
            }
            return cmp;
        }
    }

    /**
     * Read-only view over the builder's list, which KeywordBuilder fills and sorts directly.
     * RemoveRow changes that list and leaves firing the change event to the caller.
     */
    static class KeywordsTableModel extends AbstractTableModel {
        private ArrayList mTableData;

        public KeywordsTableModel(ArrayList tableData) {
            mTableData = tableData;
        }

        public int getColumnCount() {
            return 2;
        }

        public int getRowCount() {
            if (mTableData == null)
                return 0;
            return mTableData.size();
        }

        public Object getValueAt(int rowIndex, int columnIndex) {
            if (rowIndex < 0)
                return null;

            // A negative row index returns null instead of reading the list.
            KeywordEntry t = (KeywordEntry) mTableData.get(rowIndex);
            if (columnIndex == 0)
                return t.getName();

            if (columnIndex == 1)
                return IntegerUtils.valueOf(t.getWordCount());

            // Should never happen
            return null;
        }

        public void RemoveRow(int index) {
            if (mTableData != null)
                mTableData.remove(index);
        }

        public Object GetElementAt(int index) {
            return mTableData.get(index);
        }

    }

    /**
     * Renders the value's text. The loop overwrites the foreground for each active query, so the
     * color of the last active query is the one that remains.
     */
    public class MyListCellRenderer extends DefaultListCellRenderer {
        public Component getListCellRendererComponent(JList list, Object obj, int index, boolean isSelected, boolean hasFocus) {
            super.getListCellRendererComponent(list, obj, index, isSelected, hasFocus);
            setText(obj.toString());
            for (Iterator it = activeQueries.iterator(); it.hasNext();)
                setForeground(((Query) it.next()).GetColor());
            return this;
        }
    }

    class AddAction extends AbstractAction {

        public void actionPerformed(ActionEvent e) {
            onAddClicked();
        }
    };

    /**
     * After removal, Remove is disabled when the table has no rows left.
     */
    class RemoveAction extends AbstractAction {

        public void actionPerformed(ActionEvent e) {
            removeSelectedQueries();
            if (queryTable.getRowCount() <= 0) {
                removeButton.setEnabled(false);
            }

        }
    };

    /**
     * One selected row opens the modify dialog for that query. Several rows, for which the button
     * reads as the inactive label, are all marked inactive and moved from the active list to the
     * inactive list, then the table refreshes.
     */
    class ModifyAction extends AbstractAction {

        public void actionPerformed(ActionEvent e) {

            if (queryTable.getSelectedRows().length == 1) {
                Query query = (Query) tableModel.GetRow(queryTable.getSelectedRow());
                changeOptionsDialog = new ChangeOptionsAction(query);
                queryCombo.getEditor().setItem("");
            } else {
                int[] rows = queryTable.getSelectedRows();
                int[] sortedRows = new int[rows.length];

                for (int i = 0; i < rows.length; i++) {
                    String name = (String) tableModel.getValueAt(
                            rows[i], 1);
                    // Positions are looked up in activeQueries, not taken from the table rows,
                    // because the table shows a sorted copy.
                    sortedRows[i] = indexOfQuery(name);
                }

                // Positions are handled from highest to lowest; each query is then removed by
                // object.
                sortedRows = sortDescending(sortedRows);

                for (int i = 0; i < sortedRows.length; i++) {
                    Query query = (Query) activeQueries.get(sortedRows[i]);
                    query.SetActive(false);
                    inactiveQueries.add(query);
                    activeQueries.remove(query);
                }
                refreshSorted(queryComparator.getCriterion(), true);
                queryCombo.getEditor().setItem("");
            }

        }
    };

    /**
     * Returns the first position in activeQueries with exactly this name, or -1.
     */
    private int indexOfQuery(String name) {
        for (int i = 0; i < activeQueries.size(); i++) {
            if (((Query) activeQueries.get(i)).GetName().equals(name))
                return i;

        }
        return -1;
    }

    /**
     * Bubble sort that reorders the given array in place and returns it: [2, 5, 1] becomes [5, 2,
     * 1]. An empty or single-element array comes back unchanged.
     */
    private int[] sortDescending(int[] rows) {
        int[] sortedRows = rows;
        boolean isSorted = false;

        while (isSorted == false) {
            isSorted = true;
            for (int i = 1; i < sortedRows.length; i++) {
                if (sortedRows[i - 1] < sortedRows[i]) {
                    // switch 2 rows
                    int aux = sortedRows[i - 1];
                    sortedRows[i - 1] = sortedRows[i];
                    sortedRows[i] = aux;

                    isSorted = false;
                }
            }

        }

        return sortedRows;

    }

    /**
     * Builds a popup menu of import sources each time Import is pressed; each added item runs the
     * matching import method.
     */
    class ImportAction extends AbstractAction {

        public void actionPerformed(ActionEvent e) {

            JButton src = (JButton) e.getSource();
            int height = src.getHeight();

            JPopupMenu menu = new JPopupMenu();
            JMenuItem item1 = new JMenuItem(Messages.getString(bundle, "type.keywords.title") + "...");
            JMenuItem item2 = new JMenuItem(Messages.getString(bundle, "keyimport.fromfile"));
            JMenuItem item3 = new JMenuItem(Messages.getString(bundle, "keyimport.fromurl"));
            JMenuItem item4 = new JMenuItem(Messages.getString(bundle, "keyimport.fromgoogle"));
            JMenuItem item5 = new JMenuItem(Messages.getString(bundle, "keyimport.fromoverture"));
            JMenuItem item6 = new JMenuItem(Messages.getString(bundle, "keyimport.fromwordtracker"));
            menu.add(item1);
            menu.add(item2);
            menu.add(item3);
            menu.add(item4);
            menu.add(item6);
            item1.addActionListener(new ImportKeywordsTextListener());
            item2.addActionListener(new ImportKeywordsFileListener());
            item3.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    importFromUrl();
                }
            });
            item4.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    importFromGoogle();
                }
            });
            item5.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    importFromOverture();
                }
            });
            item6.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    importFromWordtracker();
                }
            });
            // The menu opens just below the button by using the button's height as the y offset.
            menu.show(src, 0, height);

        }
    }

    /**
     * Writes visibleQueries in table order as UTF-8 lines of the form "name TAB priority TAB R G
     * B". importKeywordsFromFile reads the same layout through its tab separator, so exported
     * files can be imported again.
     */
    class ExportAction extends AbstractAction {
        /**
         * Storage key for the last export path, kept next to the import path in the project or the
         * preferences map.
         */
        private static final String kLastExportPath = "EditQueries.ExportAction.kExportLastPath";

        private final String kDefaultLastExportPath = System.getProperty("user.home");

        public ExportAction() {
        }

        public void SetLastExportPath(String path) {
            if (project != null)
                project.GetStorage().setString(kLastExportPath, path);
            else if (preferencesMap != null)
                preferencesMap.put(kLastExportPath, path);
        }

        public String GetLastExportPath() {
            String result = kDefaultLastExportPath;
            if (project != null)
                result = project.GetStorage().getString(kLastExportPath, kDefaultLastExportPath);
            else if (preferencesMap != null) {
                String value = (String) preferencesMap.get(kLastExportPath);
                if (value != null)
                    result = value;
            }

            return result;
        }

        public void actionPerformed(ActionEvent e) {
            JFileChooser fc = new JFileChooser(GetLastExportPath());
            fc.addChoosableFileFilter(new ExtensionFileFilter("TXT " + Messages.getString(bundle, "files"), ".txt"));
            if (fc.showSaveDialog(exportButton) != JFileChooser.APPROVE_OPTION)
                return;
            File file = fc.getSelectedFile();
            BufferedWriter out = null;

            try {
                if (file == null)
                    return;

                String path = file.getPath();
                // ".txt" is appended unless the name already ends with it, in any letter case.
                if (!path.toLowerCase().endsWith(".txt"))
                    file = new File(path + ".txt");

                // An existing file is overwritten only after the user confirms with OK.
                if (file.exists()
                        && JOptionPane.showConfirmDialog(UserInterface.getMainFrame(), bundle
                                .getString(OVERWRITE_CONFIRM_KEY), bundle.getString(OVERWRITE_TITLE_KEY),
                                JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION)
                    return;

                SetLastExportPath(file.getAbsolutePath());
                // The path is saved before writing; the writer is closed in the finally block.
                out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), "UTF-8"));
                for (Iterator it = visibleQueries.iterator(); it.hasNext();) {
                    Query q = (Query) it.next();
                    out.write(q.GetName() + "\t" + q.GetPriority() + "\t" + q.GetColor().getRed() + " "
                            + q.GetColor().getGreen() + " " + q.GetColor().getBlue() + Application.LINE_SEPARATOR);
                }
            } catch (IOException e1) {
                // Write errors are logged at WARNING level with the file path; no dialog is shown.
                AbstractApplication.log(Level.WARNING, Messages.getString(bundle, EXPORT_ERROR_KEY) + " "
                        + file.getPath(), e1);
            } finally {
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException e1) {
                        // Nothing to do
                    }
                }
            }
        }
    }

    private class ImportKeywordsFileListener implements ActionListener {
        public ImportKeywordsFileListener() {
        }

        public void actionPerformed(ActionEvent e) {
            importKeywordsFromFile();
        }
    }

    private class ImportKeywordsTextListener implements ActionListener {
        public ImportKeywordsTextListener() {
        }

        public void actionPerformed(ActionEvent e) {

            new TypeKeywordsDialog().setVisible(true);
        }
    }

    /**
     * Text area dialog whose OK button passes the whole text to importKeywordsFromText; Cancel
     * only hides it.
     */
    class TypeKeywordsDialog extends EscapeDialog {

        private JTextArea mTextArea;

        private JButton mTypeOK;

        private JButton mTypeCancel;

        public TypeKeywordsDialog() {
            super(parentDialog, Messages.getString("type.keywords.title"), true);
            BuildPanel();
        }

        private void BuildPanel() {
            JPanel panel = (JPanel) getContentPane();
            panel.setLayout(new BorderLayout(3, 3));
            panel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
            mTypeCancel = new JButton(AbstractUserInterface.cancelButtonText);
            mTypeOK = new JButton(AbstractUserInterface.okButtonText);
            mTextArea = new JTextArea();
            mTypeCancel.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    setVisible(false);
                }
            });

            mTypeOK.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    importKeywordsFromText(mTextArea.getText());
                    setVisible(false);
                }
            });
            JPanel btnPanel = new JPanel(new FlowLayout());
            btnPanel.add(mTypeOK);
            btnPanel.add(mTypeCancel);
            panel.add(btnPanel, "South");

            panel.add(new JLabel(Messages.getString("type.keywords.tip")), "North");
            panel.add(new CustomScrollPane(mTextArea), "Center");

            setSize(400, 300);
            setLocationRelativeTo(parentDialog);

        }
    }

    /**
     * Header cell that shows the sort icon on the model column equal to the comparator's
     * criterion, with the up icon for ascending. Painting that cell also calls updateButtonStates,
     * so sort changes refresh the move buttons.
     */
    class HeaderRenderer extends DefaultTableCellRenderer {

        private final ImageIcon mDownIcon;

        private final ImageIcon mUpIcon;

        public HeaderRenderer() {
            setHorizontalAlignment(SwingConstants.CENTER);
            setHorizontalTextPosition(SwingConstants.LEFT);

            mDownIcon = UserInterface.getSortDownIcon();
            mUpIcon = UserInterface.getSortUpIcon();
        }

        public Component getTableCellRendererComponent(JTable table, Object value, boolean selected, boolean focused, int row, int column) {
            JTableHeader header = table.getTableHeader();
            setForeground(header.getForeground());
            setBackground(header.getBackground());
            Font font = header.getFont();

            if (table.convertColumnIndexToModel(column) != queryComparator.getCriterion()) {
                setIcon(null);
            } else {
                updateButtonStates();
                setIcon((queryComparator.isAscending()) ? mUpIcon : mDownIcon);
            }
            setFont(font);
            setText((value == null) ? "" : value.toString());
            setBorder(UIManager.getBorder("TableHeader.cellBorder"));

            return this;
        }
    }

    /**
     * No cell is editable in place; edits go through the modify dialog.
     */
    static class MyTable extends JTable {

        public MyTable(TableModel dm) {
            super(dm);

        }

        public boolean isCellEditable(int row, int col) {
            return false;
        }

    }

    /**
     * A header click re-sorts by the clicked model column with log false, so the order flips when
     * the comparator reports that column as its last criterion. Clicks outside any column return
     * without sorting.
     */
    class HeaderSortListener extends MouseAdapter {
        public void mouseClicked(MouseEvent e) {
            JTable table = ((JTableHeader) e.getSource()).getTable();
            TableColumnModel columnModel = table.getColumnModel();
            int viewColumn = columnModel.getColumnIndexAtX(e.getX());
            int column = table.convertColumnIndexToModel(viewColumn);

            if (viewColumn == -1)
                return;

            table.getTableHeader().repaint();
            refreshSorted(column, false);
            updateButtonStates();

        }
    }

    /**
     * Runs when the table selection settles, skipping adjusting events, and with null after single
     * clicks. It copies the selected query's name into the input field, clears stale suggestions,
     * enables Modify only for an editable query, and enables Remove.
     */
    class SelectionListenerHolder implements ListSelectionListener {
        public void valueChanged(ListSelectionEvent arg0) {
            if (arg0 != null) {
                if (arg0.getValueIsAdjusting())
                    return;
            }

            updateButtonStates();

            if (queryTable.getRowCount() <= 0)
                return;

            if (queryTable == null) {

                if (queryCombo != null)
                    queryCombo.getEditor().setItem("");

                modifyButton.setEnabled(false);
                removeButton.setEnabled(false);
            } else {
                if (queryTable.getSelectedRows().length == 0) {

                    return;
                }

                // Old suggestions are cleared before the field shows the selected name.
                queryCombo.removeAllItems();

                int row1 = queryTable.getSelectedRow();
                Query q;
                if (row1 >= 0)
                    q = (Query) visibleQueries.get(row1);
                else
                    q = null;
                if (q != null)
                    queryCombo.getEditor().setItem(q.GetName());

                // Stops when the selected row is past the model's last row.
                if (tableModel.getRowCount() - 1 < queryTable.getSelectedRow())
                    return;
                if (q != null && isEditableQuery(q.GetName())) {
                    modifyButton.setEnabled(true);

                } else {
                    modifyButton.setEnabled(false);
                }
                removeButton.setEnabled(true);
            }
            updateButtonStates();
        }
    }

    /**
     * A double-click opens the modify dialog for the selected query. With a project and without
     * readOnly, a query stored in the project only disables Modify instead. Other clicks run the
     * selection listener directly.
     */
    class TableMouseListener extends MouseAdapter {
        TableMouseListener() {
        }

        public void mouseClicked(MouseEvent e) {
            if (e.getClickCount() == 2) {

                if (queryTable.getSelectedRows().length == 0) {

                    return;
                }
                Query query = (Query) tableModel.GetRow(queryTable
                        .getSelectedRow());

                if ((project != null && !readOnly)) {
                    boolean isDefined = isQueryDefined(query.GetName());
                    modifyButton.setEnabled(!isDefined);
                    if (isDefined)
                        return;
                }

                changeOptionsDialog = new ChangeOptionsAction(query);

            } else {
                selectionListener.valueChanged(null);

            }
        }

    }

    /**
     * Swaps the selected query's index with that of the row above, swaps the two entries of
     * activeQueries at those row positions, refreshes, and selects the row above. Row 0 cannot
     * move, and the button is enabled only while sorting on column 0.
     */
    class MoveUpListener implements ActionListener {
        public void actionPerformed(ActionEvent e) {
            if (queryTable.getSelectedRow() < 0)
                return;

            if (queryTable.getSelectedRow() == 0)
                return;

            Query sQuery = (Query) tableModel.GetRow(queryTable.getSelectedRow());
            Query upQuery = (Query) tableModel.GetRow(queryTable.getSelectedRow() - 1);

            swapIndices(sQuery, upQuery);

            Collections.swap(activeQueries, queryTable.getSelectedRow(), queryTable.getSelectedRow() - 1);
            int selectedRow = queryTable.getSelectedRow();
            refreshSorted(queryComparator.getCriterion(), true);
            queryTable.changeSelection(selectedRow - 1, 2, false, false);
        }
    }

    /**
     * Mirror of MoveUpListener: swaps with the row below. The last row cannot move down.
     */
    class MoveDownListener implements ActionListener {
        public void actionPerformed(ActionEvent e) {
            if (queryTable.getSelectedRow() < 0)
                return;

            if (queryTable.getSelectedRow() == queryTable.getRowCount() - 1)
                return;

            Query sQuery = (Query) tableModel.GetRow(queryTable.getSelectedRow());
            Query downQuery = (Query) tableModel.GetRow(queryTable.getSelectedRow() + 1);

            swapIndices(sQuery, downQuery);

            Collections.swap(activeQueries, queryTable.getSelectedRow(), queryTable.getSelectedRow() + 1);
            int selectedRow = queryTable.getSelectedRow();
            refreshSorted(queryComparator.getCriterion(), true);
            queryTable.changeSelection(selectedRow + 1, 2, false, false);
        }
    }

    /**
     * Moves the selected query's index upward by swapping it with each query above, nearest first.
     * With indices 1, 2, 3 and the third row selected, swapping with row 1 gives it 2 and swapping
     * with row 0 gives it 1, leaving the others at 2 and 3. The list is then reordered and
     * refreshed with row 0 selected.
     */
    class MoveTopListener implements ActionListener {
        public void actionPerformed(ActionEvent e) {
            if (queryTable.getSelectedRow() < 0)
                return;
            Query sQuery = (Query) visibleQueries.get(queryTable .getSelectedRow());
            int index = visibleQueries.indexOf(sQuery) - 1;
            for (int i = index; i >= 0; i--) {

                Query nextQuery = (Query) visibleQueries.get(i);
                swapIndices(sQuery, nextQuery);
            }
            visibleQueries.remove(queryTable.getSelectedRow());
            visibleQueries.add(0, sQuery);
            refreshSorted(queryComparator.getCriterion(), true);
            queryTable.changeSelection(0, 1, false, false);
        }
    }

    /**
     * Mirror of MoveTopListener: swaps with each query below, nearest first. With indices 1, 2, 3
     * and row 0 selected, the result is 3 for the selected query and 1 and 2 for the others; the
     * last row is selected afterwards.
     */
    class MoveBottomListener implements ActionListener {
        public void actionPerformed(ActionEvent e) {
            if (queryTable.getSelectedRow() < 0)
                return;
            Query sQuery = (Query) visibleQueries.get(queryTable .getSelectedRow());
            int index = visibleQueries.indexOf(sQuery) + 1;
            int size = visibleQueries.size();
            for (int i = index; i < size; i++) {

                Query nextQuery = (Query) visibleQueries.get(i);
                swapIndices(sQuery, nextQuery);
            }
            visibleQueries.remove(queryTable.getSelectedRow());
            visibleQueries.add(sQuery);
            refreshSorted(queryComparator.getCriterion(), true);
            queryTable.changeSelection(queryTable.getRowCount() - 1, 2, false, false);
        }
    }

    /**
     * Applies the color picked in the combo to the selected rows. With several rows, every
     * selected query changes. With one row, the query changes only while the input field still
     * shows its name, as the selection listener sets it. Rows are re-sorted only when sorting by
     * the color column, 3.
     */
    class ChangeColorFromComboAction extends AbstractAction {

        public void actionPerformed(ActionEvent arg0) {
            if (queryTable.getRowCount() <= 0)
                return;
            if (queryTable.getSelectedRow() < 0)
                return;
            int[] rows = queryTable.getSelectedRows();

            if (rows == null || rows.length == 0)
                return;
            Color colorSel = colorCombo.GetSelectedColor();

            if (colorSel == null)
                return;

            if (rows.length > 1) {
                for (int i = rows.length - 1; i >= 0; i--) {

                    String name = (String) tableModel.getValueAt(rows[i], queryTable
                            .convertColumnIndexToModel(1));
                    Query query = (Query) queryByName.get(name);

                    if (query != null) {
                        query.SetColor(colorSel.getRed(), colorSel.getGreen(), colorSel.getBlue());

                    }

                }
            } else {
                String name = (String) tableModel.getValueAt(rows[0], queryTable.convertColumnIndexToModel(1));

                Query query = (Query) queryByName.get(name);
                // Compares the editor text with the query's name; typing another name leaves the
                // selected query's color unchanged.
                if ((queryCombo.getEditor().getItem()).equals(query.GetName())) {
                    query.SetColor(colorSel.getRed(), colorSel.getGreen(), colorSel.getBlue());
                }
            }
            if (queryComparator.getCriterion() == 3)
                Collections.sort(visibleQueries, queryComparator);
            tableModel.SetData(visibleQueries);
        }

    }

    /**
     * Dialog to edit one query's name, color, priority, active status and delimiter flag. The
     * constructor builds the dialog, registers it in changeOptionsDialog so the priority dialog
     * can update its priority field, and shows it.
     */
    class ChangeOptionsAction extends EscapeDialog implements ActionListener {

        private JTextField mTxtKeyWord;

        private JTextField mTxtColorShow;

        private JTextField mTxtCustomNr;

        private Query mQuery;

        private Color mNewColor;

        private String mNewName;

        private String mNewCustom;

        private JLabel mLblKey = new JLabel(Messages.getString(bundle, MODIFY_LABEL_KEY));

        private JLabel mLblCustom = new JLabel(Messages.getString(bundle, CUSTOM_TITLE_KEY_ALT));

        private JCheckBox mIsDelimiter = new JCheckBox (
                Messages.getString(bundle, "query.is.delimiter")) ;
        
        public ChangeOptionsAction(Query query) {
            super(parentDialog, true);
            mQuery = query;
            mNewColor = query.GetColor();
            mNewName = mQuery.GetName();
            mNewCustom = Integer.toString(mQuery.GetPriority());

            mTxtKeyWord = new JTextField(query.GetName(), 15);
            // The name field is read-only when the editor is not editable.
            mTxtKeyWord.setEditable(editable);
            mTxtColorShow = new JTextField(4);
            mTxtCustomNr = new JTextField(Integer.toString(query.GetPriority()),
                    15);
            
            mIsDelimiter.setSelected (query.IsDelimiter()) ;
            

            // OK and the color button share this listener and are told apart by their action
            // commands.
            JButton btnOK = new JButton(Messages.getString(bundle, UserInterface.okButtonText));
            btnOK.setActionCommand(OK_ACTION_KEY);

            btnOK.addActionListener(this);
            JButton btnChoose = new JButton(Messages.getString(bundle, "..."));
            btnChoose.addActionListener(this);
            btnChoose.setActionCommand(CHOOSE_ACTION_KEY);

            mTxtColorShow.setBackground(query.GetColor());
            mTxtColorShow.setEditable(false);
            mTxtColorShow.setFocusable(false);

            GridBagConstraints gbc_changeQ = new GridBagConstraints();
            JPanel pTxtColorShow = new JPanel(new GridBagLayout());
            pTxtColorShow.setBorder(BorderFactory.createEmptyBorder(2, 0, 2, 0));

            gbc_changeQ.gridx = 0;
            gbc_changeQ.gridy = 0;
            gbc_changeQ.insets = new Insets(0, 0, 0, 2);
            gbc_changeQ.anchor = GridBagConstraints.WEST;
            gbc_changeQ.weightx = 1;
            gbc_changeQ.gridwidth = 1;
            gbc_changeQ.fill = GridBagConstraints.HORIZONTAL;
            pTxtColorShow.add(mTxtColorShow, gbc_changeQ);
            gbc_changeQ.gridx = 1;
            gbc_changeQ.fill = GridBagConstraints.NONE;
            gbc_changeQ.insets = new Insets(0, 0, 0, 0);
            pTxtColorShow.add(btnChoose, gbc_changeQ);

            JPanel pTop = new JPanel(new GridBagLayout());
            JLabel lblColor = new JLabel (
                    Messages.getString(bundle, "cr.color"));

            lblColor.setBorder(BorderFactory.createEmptyBorder(2, 0, 2, 0));
            mTxtColorShow.setBorder(BorderFactory.createLineBorder(Color.black));
            mTxtColorShow.setSize(mTxtColorShow.getSize().width,
                    btnChoose.getSize().height - 3);

            JPanel statusPane = new JPanel(new GridBagLayout());
            TitledBorder title;

            title = BorderFactory.createTitledBorder(Messages.getString(bundle, STATUS_KEY));
            statusPane.setBorder(title);
            activeRadio = new JRadioButton (
                    Messages.getString(bundle, OPTION_ACTIVE_KEY));

            gbc_changeQ.gridx = 0;
            gbc_changeQ.gridy = 0;
            gbc_changeQ.weightx = 1;
            gbc_changeQ.weighty = 0;
            gbc_changeQ.anchor = GridBagConstraints.NORTHWEST;
            gbc_changeQ.fill = GridBagConstraints.NONE;
            statusPane.add(activeRadio, gbc_changeQ);
            inactiveRadio = new JRadioButton (
                    Messages.getString(bundle, OPTION_INACTIVE_KEY));
            gbc_changeQ.gridx = 1;
            gbc_changeQ.gridy = 0;

            statusPane.add(inactiveRadio, gbc_changeQ);
            // Active is preselected. Choosing Inactive moves the query to the inactive list on OK.
            activeRadio.setSelected(true);
            ButtonGroup statusGroup = new ButtonGroup();
            statusGroup.add(activeRadio);
            statusGroup.add(inactiveRadio);

            gbc_changeQ = new GridBagConstraints();
            gbc_changeQ.insets = new Insets(2, 4, 2, 4);

            gbc_changeQ.gridx = 0;
            gbc_changeQ.gridy = 0;
            gbc_changeQ.weightx = 1;
            gbc_changeQ.weighty = 0;
            gbc_changeQ.anchor = GridBagConstraints.EAST;
            gbc_changeQ.fill = GridBagConstraints.NONE;

            pTop.add(mLblKey, gbc_changeQ);
            gbc_changeQ.gridy = 1;
            pTop.add(lblColor, gbc_changeQ);
            gbc_changeQ.gridy = 2;
            pTop.add(mLblCustom, gbc_changeQ);

            gbc_changeQ.gridwidth = 2;
            gbc_changeQ.gridx = 1;
            gbc_changeQ.gridy = 0;
            gbc_changeQ.fill = GridBagConstraints.HORIZONTAL;
            gbc_changeQ.anchor = GridBagConstraints.WEST;

            pTop.add(mTxtKeyWord, gbc_changeQ);
            gbc_changeQ.gridy = 1;
            pTop.add(pTxtColorShow, gbc_changeQ);
            gbc_changeQ.gridy = 2;
            JPanel pTxtCustomNr = new JPanel(new GridBagLayout());
            GridBagConstraints gbc_pTxtCustomNr = new GridBagConstraints();
            gbc_pTxtCustomNr.gridy = 0;
            gbc_pTxtCustomNr.gridx = 0;
            gbc_pTxtCustomNr.anchor = GridBagConstraints.WEST;
            gbc_pTxtCustomNr.fill = GridBagConstraints.HORIZONTAL;
            gbc_pTxtCustomNr.insets = new Insets(4, 0, 4, 4);
            gbc_pTxtCustomNr.weightx = 2;

            pTxtCustomNr.add(mTxtCustomNr, gbc_pTxtCustomNr);
            // Called once the priority field exists; sources set by background lookup disable
            // manual entry.
            EnablePriorityText();

            gbc_pTxtCustomNr.insets = new Insets(4, 0, 4, 0);
            gbc_pTxtCustomNr.weightx = 0;
            gbc_pTxtCustomNr.gridx = 1;
            gbc_pTxtCustomNr.fill = GridBagConstraints.NONE;
            gbc_pTxtCustomNr.anchor = GridBagConstraints.EAST;
            pTxtCustomNr.add(createPriorityButtonFor(mQuery), gbc_pTxtCustomNr);
            pTop.add(pTxtCustomNr, gbc_changeQ);
            pTop.setBorder(BorderFactory.createTitledBorder(Messages.getString(
                    bundle, TOPTIONS_KEY)));

            JPanel main = (JPanel) getContentPane();
            main.setLayout(new GridBagLayout());

            gbc_changeQ.anchor = GridBagConstraints.CENTER;
            gbc_changeQ.gridx = 0;
            gbc_changeQ.gridy = 0;
            gbc_changeQ.fill = GridBagConstraints.HORIZONTAL;
            gbc_changeQ.gridwidth = 1;
            gbc_changeQ.gridheight = 1;
            main.add(pTop, gbc_changeQ);

            gbc_changeQ.gridy++;
            main.add(statusPane, gbc_changeQ);
            gbc_changeQ.gridy++;
            // The delimiter box is offered only for queries with a non-negative id; a rename in
            // ModifyQuery resets the id to -1.
            if (mQuery.GetID() >= 0)
            {
                main.add(mIsDelimiter, gbc_changeQ);
                
                gbc_changeQ.gridy++;
            }
            gbc_changeQ.fill = GridBagConstraints.NONE;

            JPanel ppanel = new JPanel(new GridBagLayout());
            JButton btnCancel = new JButton(
                    AbstractUserInterface.cancelButtonText);

            btnCancel.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    dispose();
                }
            });

            GridBagConstraints pconstraints = new GridBagConstraints();
            pconstraints.insets = new Insets(4, 4, 4, 4);
            pconstraints.gridx = 0;
            pconstraints.gridy = 0;
            ppanel.add(btnOK, pconstraints);
            pconstraints.gridx = 1;

            ppanel.add(btnCancel, pconstraints);

            main.add(ppanel, gbc_changeQ);
            main.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
            setSize(280, 270);

            setLocationRelativeTo(UserInterface.getMainFrame());
            setTitle(Messages.getString(bundle, MODIFY_TITLE_KEY));
            setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
            changeOptionsDialog = this;
            setVisible(true);

        }

        public JTextField GetPriorityTextField() {
            return mTxtCustomNr;
        }

        public Query GetQuery() {
            return mQuery;
        }

        /**
         * Warning shown through WarningPrompt with RENAME_WARN_KEY when showWarn is set. Both the
         * accept and the skip outcomes apply the edit through ModifyQuery.
         */
        class RenameWarningDialog extends WarningPrompt {

            public RenameWarningDialog(boolean showWarn) {
                super(showWarn, RENAME_WARN_KEY, null, renameWarningMessages);
            }

            protected void onAccept() {
                ModifyQuery();
            }

            protected void onSkip() {
                ModifyQuery();
            }

            public void validateProjectData() {
                Project prj = project;
                boolean doModify = (prj != null);
                if (!doModify) {
                    return;
                }

                boolean keywordsEmpty = true;
                boolean sengsEmpty = true;
                boolean domainsEmpty = true;
                QueryResultSet queries = prj.GetQueries(null);
                HashtableResultSet searchEngines = prj.GetSearchEngines(null);
                DomainsResultSet domains = prj.GetDomains(null);

                keywordsEmpty = (queries != null && queries.GetKeys() != null && queries.GetKeys().size() != 0 ? false : true);
                sengsEmpty = (searchEngines != null && searchEngines.GetKeys() != null && searchEngines.GetKeys().size() != 0 ? false
                        : true);
                domainsEmpty = (domains != null && domains.GetKeys() != null && domains.GetKeys().size() != 0 ? false : true);
                doModify = (prj != null && !keywordsEmpty && !sengsEmpty && !domainsEmpty);
                if (!doModify) {
                    return;
                }

            }
        }

        /**
         * The color button opens a chooser that starts at the query's current color. A cancelled
         * chooser returns null, and ModifyQuery then keeps the old color. OK trims the new name
         * and prompts, with the warning enabled only when the name changed beyond letter case.
         */
        public void actionPerformed(ActionEvent arg0) {
            if (arg0.getActionCommand().equalsIgnoreCase(CHOOSE_ACTION_KEY)) {

                mNewColor = JColorChooser.showDialog(this, Messages
                        .getString(bundle, CHOOSE_TITLE_KEY), mQuery.GetColor());
                if (mNewColor != null) {
                    mTxtColorShow.setBackground(mNewColor);
                }

            }
            if (arg0.getActionCommand().equalsIgnoreCase(OK_ACTION_KEY)) {

                mNewName = mTxtKeyWord.getText().trim();
                new RenameWarningDialog(!mNewName.equalsIgnoreCase(mQuery
                        .GetName())).prompt();

            }

        }

        /**
         * Priority sources 1, 2 and 3 are filled by StartPriorityGathering, so the field is
         * disabled for them; source 0 or any other value enables manual entry.
         */
        private void EnablePriorityText() {
            if (mTxtCustomNr == null)
                return;

            switch (mQuery.GetPrioritySource()) {
            case 1:
            case 2:
            case 3:
                mTxtCustomNr.setEnabled(false);
                break;
            default:
                mTxtCustomNr.setEnabled(true);
            }
        }

        /**
         * Applies the dialog to mQuery. The old name leaves queryByName first, so keeping the same
         * name is not a clash; a clash with another query puts the old entry back and warns. A
         * valid new name replaces the old one and resets the id to -1. An unparsable priority
         * keeps the old one, and the Inactive choice moves the query to the inactive list.
         */
        private void ModifyQuery() {
            queryByName.remove(mQuery.GetName());
            if (queryByName.containsKey(mNewName)) {
                queryByName.put(mQuery.GetName(), mQuery);
                JOptionPane.showMessageDialog(this, Messages
                        .getString(bundle, ADD_EXISTS_KEY), Messages
                        .getString(bundle, "warning"), JOptionPane.ERROR_MESSAGE);
                return;
            }

            mNewCustom = mTxtCustomNr.getText();
            // A name that ReportUtils.isValidQueryName rejects restores the old map entry and
            // shows the cannot-be-empty message, leaving the dialog open.
            if (ReportUtils.isValidQueryName(mNewName)) {
                if (!mQuery.GetName().equals(mNewName)) {
                    mQuery.SetName(mNewName);
                    mQuery.SetID(-1);
                }

                if (mNewColor != null)
                    mQuery.SetColor(mNewColor.getRed(),
                            mNewColor.getGreen(), mNewColor.getBlue());
               
                try {
                    int newPrio = Integer.parseInt(mNewCustom);
                    mQuery.SetPriority(newPrio);
                } catch (Exception e) {
                    // Keep the previous priority
                }
                if (inactiveRadio.isSelected()) {
                    mQuery.SetActive(false);
                    inactiveQueries.add(mQuery);
                    activeQueries.remove(mQuery);
                }
                // A changed delimiter flag marks the project's query preferences as changed.
                if (mQuery.IsDelimiter() != mIsDelimiter.isSelected())
                    project.SetQueriesPreferencesChanged(true) ;
                
                mQuery.SetDelimiter(mIsDelimiter.isSelected()) ;
                               
                // The query is indexed again under its final name before the table refreshes.
                queryByName.put(mQuery.GetName(), mQuery);

                refreshSorted(queryComparator.getCriterion(), true);

                dispose();
            } else {
                queryByName.put(mQuery.GetName(), mQuery);
                JOptionPane.showMessageDialog(this, Messages
                        .getString(bundle, CANT_BE_EMPTY_KEY), "Warning",
                        JOptionPane.ERROR_MESSAGE);
            }

        }
    };

    /**
     * Renders column 3 as a color swatch of the row's Query inside a panel that takes the table's
     * selection colors. Delimiter queries get a 1-pixel black bottom line.
     */
    public static class KeywordsColorTableRenderer extends JPanel implements TableCellRenderer {
        private Border mMattedBorder = BorderFactory.createMatteBorder(0, 0, 1, 0, Color.BLACK);

        private Border mEmptyBorder = new JPanel().getBorder();

        private JLabel mLabel;

        public KeywordsColorTableRenderer() {
            super(new GridBagLayout());

            GridBagConstraints c = new GridBagConstraints();
            c.gridy = 0;
            c.gridx = 0;
            c.weighty = 1;
            c.fill = GridBagConstraints.BOTH;
            mLabel = new JLabel();

            add(mLabel, c);

        }

        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            if (value == null)
                return null;

            Query q = (Query) value;
            Color c = q.GetColor();
            ColorSwatch.apply(mLabel, c);

            if (isSelected) {
                setBackground(table.getSelectionBackground());
                setForeground(table.getSelectionForeground());
            } else {
                setBackground(table.getBackground());
                setForeground(table.getForeground());
            }

            if (q.IsDelimiter ()) {
             
                setBorder(mMattedBorder);
            } else {
                setBorder(mEmptyBorder);
            }

            return this;
        }
    }

    /**
     * Renders text columns in the query's own color, found through the name in model column 1, and
     * centers view columns 0 and 2. Selected rows use the selection colors instead. Delimiter rows
     * get a bottom line, and other rows an empty border of the same 1-pixel height.
     */
    public class KeywordsTableRenderer extends DefaultTableCellRenderer {
        private Border mMattedBorder = BorderFactory.createMatteBorder(0, 0, 1, 0, Color.BLACK);

        private Border mEmptyBorder = BorderFactory.createEmptyBorder(0, 0, 1, 0);

        public Component getTableCellRendererComponent(JTable aTable, Object aValue, boolean aIsSelected, boolean aHasFocus, int aRow, int aColumn) {
            if (aValue == null)
                return this;
            if (aTable.convertColumnIndexToView(aColumn) == 0
                    || aTable.convertColumnIndexToView(aColumn) == 2)
                setHorizontalAlignment(CENTER);
            else
                setHorizontalAlignment(LEFT);

            if (aTable.getRowCount() <= 0)
                return this;

            // With an empty name map, the cell is returned before any color or text is set for
            // this row.
            if (queryByName.isEmpty())
                return this;

            Color color = null;
            String name = (String) aTable.getModel().getValueAt(aRow, 1);
            Query query;

            query = (Query) queryByName.get(name);
            if (query != null)
                color = query.GetColor();
            if (aIsSelected) {
                setBackground(aTable.getSelectionBackground());
                setForeground(aTable.getSelectionForeground());
            } else {
                setBackground(aTable.getBackground());
                setForeground(color);
            }
            setText(aValue.toString());

            if (query != null && query.IsDelimiter())
                setBorder(mMattedBorder);
            else
                setBorder(mEmptyBorder);

            return this;
        }
    }

    /**
     * Appends through insertElementAt. The inherited addElement would make the first item added to
     * an empty model the selection; this path leaves the selection alone.
     */
    static class CustomComboBoxModel extends DefaultComboBoxModel {
        public void addElement(Object anObject) {
            insertElementAt(anObject, getSize());
        }
    }

    /**
     * Suggested keyword with a side text. Its sort priority is the first space-separated word of
     * that text with commas removed: "1,234 results" gives 1234, and non-numeric text gives
     * Integer.MIN_VALUE, which sorts after every number.
     */
    static class Suggestion {
        /**
         * The suggested keyword
         */
        private String name;

        /**
         * Text shown next to the suggestion
         */
        private String description;

        /** Defines the priority used for sorting */
        private int priority;

        public Suggestion(String keywordName, String searchResult) {
            name = keywordName;
            description = searchResult;
            String[] list = description.split(" ");
            if (list != null && list.length > 0) {
                priority = parsePriority(list[0]);
            } else {
                priority = parsePriority(description);
            }
        }

        public String getName() {
            return name;
        }

        public String getDescription() {

            return description;
        }

        public String toString() {
            return name;
        }

        /**
         * Commas are stripped before parsing; parse failures keep Integer.MIN_VALUE.
         */
        private int parsePriority(String val) {
            val = val.replaceAll(",", "");
            int result = Integer.MIN_VALUE;

            try {
                result = Integer.parseInt(val);
            } catch (NumberFormatException e) {

                // val is not an integer number;
            }

            return result;
        }

    }

    /**
     * Shared instance that orders suggestions by priority, highest first because ascending is
     * false; 500 comes before 20. Values that are not Suggestions compare as equal.
     */
    static class SuggestionComparator implements Comparator {
        private boolean ascending = false;

        private static SuggestionComparator instance;

        public static SuggestionComparator getInstance() {
            if (instance == null)
                instance = new SuggestionComparator();
            return instance;
        }

        private SuggestionComparator() {
        }

        public int compare(Object o1, Object o2) {
            if (o1 instanceof Suggestion && o2 instanceof Suggestion) {
                Suggestion s1 = (Suggestion) o1;
                Suggestion s2 = (Suggestion) o2;
                int p1 = s1.priority;
                int p2 = s2.priority;
                if (p1 > p2)
                    return ascending ? 1 : -1;
                if (p1 == p2)
                    return 0;
                if (p1 < p2)
                    return ascending ? -1 : 1;
                return 0;
            }
            return 0;
        }
    }

    /**
     * Draws a suggestion as its name on the left and its description on the right in one panel,
     * using the list's selection colors when selected. Other values only set the name label's
     * text.
     */
    static class SuggestionCellRenderer implements ListCellRenderer {
        private JPanel panel;

        private JLabel nameLabel;

        private JLabel descriptionLabel;

        public SuggestionCellRenderer() {
            panel = new JPanel(new BorderLayout());
            nameLabel = new JLabel();
            descriptionLabel = new JLabel();
            panel.add(nameLabel, BorderLayout.WEST);
            panel.add(descriptionLabel, BorderLayout.EAST);
            panel.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 5));

        }

        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean selected) {
            Color nameColor;
            Color backgroundColor;

            if (isSelected) {
                nameColor = list.getSelectionForeground();
                backgroundColor = list.getSelectionBackground();
                nameLabel.setForeground(nameColor);
                nameLabel.setBackground(backgroundColor);

                descriptionLabel.setForeground(nameColor);
                descriptionLabel.setBackground(backgroundColor);
                panel.setForeground(nameColor);
                panel.setBackground(backgroundColor);

            } else {
                nameColor = list.getForeground();
                backgroundColor = list.getBackground();
                nameLabel.setForeground(nameColor);
                nameLabel.setBackground(backgroundColor);
                descriptionLabel.setForeground(nameColor);
                descriptionLabel.setBackground(backgroundColor);
                panel.setForeground(nameColor);
                panel.setBackground(backgroundColor);

            }

            if (value instanceof Suggestion) {
                Suggestion suggestion = (Suggestion) value;
                nameLabel.setText(suggestion.getName());

                descriptionLabel.setText(suggestion.getDescription());

            } else {
                nameLabel.setText(value.toString());
            }
            return panel;
        }
    }

    /**
     * Waits 500 ms, then fetches suggestions unless cancel was called in the meantime. An
     * interrupted sleep goes straight to the cancel check.
     */
    class DelayedSuggestionTask extends BackgroundTask {
        boolean cancelled = false;

        public void cancel() {
            cancelled = true;
        }

        public void run() {
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
            }
            if (cancelled)
                return;
            refreshSuggestions();

        }
    }

    /**
     * Enter adds the typed query when the suggestion popup is closed, and only closes the popup
     * when it is open. Escape closes the popup. Key codes 38 and 40, and keys that
     * UserInterface.KeyIsIgnored reports, return without a lookup; all other keys schedule one.
     */
    class SuggestionKeyListener extends KeyAdapter {
        public void keyPressed(KeyEvent ev) {
            int code = ev.getKeyCode();
            int lastPlus = 40;
            int firstPlus = 38;
            if (code == KeyEvent.VK_ENTER) {

                // User pressed enter: if the popup is not visible, the query is
                // added
                if (!queryCombo.isPopupVisible())
                    onAddClicked();
                else {
                    queryCombo.hidePopup();
                }
                return;
            }
            if (code == KeyEvent.VK_ESCAPE) {
                queryCombo.hidePopup();
                return;
            }
            if (code == firstPlus) {

                return;
            }
            if (code == lastPlus) {

                return;
            }

            // Fetch suggestions from the selected source after a short delay
            if (UserInterface.KeyIsIgnored(code))
                return;

            scheduleSuggestions();
        }
    }

    /**
     * Shows the Wordtracker settings button only for that source, and empties the combo's items
     * when the source changes, so suggestions from one source are not offered under another.
     */
    private class SuggestionSourceListener implements ActionListener {

        private JButton button;

        private int previousIndex;

        public SuggestionSourceListener(JButton button) {
            this.button = button;
            previousIndex = suggestSourceCombo.getSelectedIndex();
        }

        public void actionPerformed(ActionEvent e) {
            boolean wordtracker = ((String) suggestSourceCombo.getSelectedItem()).equals(WORDTRACKER_LABEL);
            button.setVisible(wordtracker);
            if (previousIndex != suggestSourceCombo.getSelectedIndex() && queryCombo != null)
                queryCombo.removeAllItems();
            previousIndex = suggestSourceCombo.getSelectedIndex();

        }

    }

    /**
     * Dialog for choosing how priorities are set: a user value, Google or Wordtracker. It works on
     * all queries or on one, as set through SetAllQueries and SetSelectedQuery before Show. On OK
     * it either assigns the custom value or runs background lookups with a progress dialog.
     */
    class KeywordsPriorityDialog extends EscapeDialog {
        private JRadioButton mGoogleSrcRad;

        private JRadioButton mCustomSrcRad;

        private JTextField mCustomValue;

        private JRadioButton mWordTrackerSrcRad;

        private JButton mWordTrackerCustomBut;

        private ButtonGroup mQuerySources;

        private ProgressDialog mProgressMonitor;

        private boolean mAllQueries;

        private Query mSelQuery;

        public KeywordsPriorityDialog(JDialog dlg) {
            super(dlg, Messages.getString(bundle, "keywords.priority.title"), true);
            BuildDialog();
        }

        public void SetAllQueries(boolean value) {
            mAllQueries = value;
        }

        public void SetSelectedQuery(Query value) {
            mSelQuery = value;
        }

        /**
         * Preferences are reloaded on each Show, so the radios reflect the current mode and query.
         */
        public void Show() {
            LoadPrefs();
            pack();
            setSize(290, 230);
            setLocationRelativeTo(parentDialog);
            setVisible(true);
        }

        /**
         * Maps the radios to source numbers: Wordtracker 2, user-defined 0, Google 3. When no
         * radio is selected, it falls back to the stored project value in all-queries mode, or to
         * the query's own source.
         */
        public int GetSelectedQueryPrioritySource() {
            if (mWordTrackerSrcRad.isSelected())
                return 2;
            if (mCustomSrcRad.isSelected())
                return 0;
            if (mGoogleSrcRad.isSelected())
                return 3;

            int result = 0;

            if (mAllQueries) {
                Project prj = project;
                if (preferencesMap != null)
                    return result;
                if (prj == null)
                    return result;

                result = prj.GetProjectStorage().getInt("PrioritySource", 0);
            } else if (mSelQuery != null)
                result = mSelQuery.GetPrioritySource();

            return result;
        }

        /**
         * A stored source of 0 or 1 selects the user-defined radio, 2 selects Wordtracker and 3
         * selects Google; other values leave the radios as they were. The custom value comes from
         * project storage, with a default of 5.
         */
        private void LoadPrefs() {
            int result = 0;

            if (mAllQueries) {
                Project prj = project;

                if (preferencesMap == null && prj != null) {
                    ProjectStorage2 data = prj.GetProjectStorage();
                    result = data.getInt("PrioritySource", 0);
                }
            } else if (mSelQuery != null)
                result = mSelQuery.GetPrioritySource();

            switch (result) {
            case 0:
                mCustomSrcRad.setSelected(true);
                break;
            case 1:
                mCustomSrcRad.setSelected(true);
                break;
            case 2:
                mWordTrackerSrcRad.setSelected(true);
                break;
            case 3:
                mGoogleSrcRad.setSelected(true);
                break;
            }

            mWordTrackerCustomBut.setEnabled(mWordTrackerSrcRad.isSelected());
            mCustomValue.setEnabled(mCustomSrcRad.isSelected());

            result = DEFAULT_CUSTOM_PRIORITY;
            if (project != null)
                result = project.GetProjectStorage().getInt(CUSTOM_VALUE_KEY,
                        DEFAULT_CUSTOM_PRIORITY);

            mCustomValue.setText(Integer.toString(result));

        }

        /**
         * In all-queries mode the source goes to the preferences map and, when there is a project,
         * to its storage. In single mode it is set on the selected query. The custom number is
         * then written to project storage, and any failure there, such as non-numeric text or no
         * project, is ignored.
         */
        private void SavePrefs() {
            Project prj = project;
            int source = GetSelectedQueryPrioritySource();

            if (mAllQueries) {
                if (preferencesMap != null)
                    preferencesMap.put("PrioritySource", Integer.toString(
                            source, 10));

                if (prj == null)
                    return;

                prj.GetProjectStorage().setInt("PrioritySource", source);
            } else if (mSelQuery != null)
                mSelQuery.SetPrioritySource(source);

            try {
                prj.GetProjectStorage().setInt(CUSTOM_VALUE_KEY,
                        Integer.parseInt(mCustomValue.getText()));
            } catch (Exception e) {
                // Ignore
            }

        }

        /**
         * Action commands carry the source numbers (Google 3, Wordtracker 2, user 0). The shared
         * listener enables the Wordtracker settings button and the custom field only while their
         * radio is selected.
         */
        private JPanel GetRadioPanel() {
            GridBagConstraints constraints = new GridBagConstraints();
            constraints.insets = new Insets(4, 4, 4, 4);
            constraints.anchor = GridBagConstraints.CENTER;
            constraints.fill = GridBagConstraints.BOTH;
            constraints.weightx = 1;
            constraints.weighty = 1;

            constraints.gridy = 0;
            constraints.gridx = 0;
            ActionListener listener = new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    mWordTrackerCustomBut.setEnabled(mWordTrackerSrcRad
                            .isSelected());
                    mCustomValue.setEnabled(mCustomSrcRad.isSelected());
                }
            };

            JPanel panel = new JPanel(new GridBagLayout());
            panel.setBorder(BorderFactory.createTitledBorder(Messages
                    .getString(bundle, "keywords.priority.title")));

            mQuerySources = new ButtonGroup();

            constraints.gridy += 1;
            mGoogleSrcRad = new JRadioButton ("Google");
            mGoogleSrcRad.setActionCommand(Integer.toString(3, 10));
            mQuerySources.add(mGoogleSrcRad);
            mGoogleSrcRad.addActionListener(listener);
            panel.add(mGoogleSrcRad, constraints);

            constraints.gridy += 1;
            mWordTrackerSrcRad = new JRadioButton ("Wordtracker");
            mWordTrackerSrcRad.setActionCommand(Integer.toString(2, 10));
            mQuerySources.add(mWordTrackerSrcRad);
            mWordTrackerSrcRad.addActionListener(listener);

            panel.add(mWordTrackerSrcRad, constraints);

            constraints.gridx += 1;
            constraints.fill = GridBagConstraints.NONE;
            constraints.anchor = GridBagConstraints.WEST;
            mWordTrackerCustomBut = new JButton(Messages.getString(bundle, "pref.menu")
                    + "...");

            mWordTrackerCustomBut.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {

                    showWordtrackerPrefs();
                }

            });
            panel.add(mWordTrackerCustomBut, constraints);

            constraints.gridx = 0;
            constraints.fill = GridBagConstraints.HORIZONTAL;
            mCustomSrcRad = new JRadioButton (
                    Messages.getString(bundle, "user.defined"));
            mCustomSrcRad.setActionCommand(Integer.toString(0, 10));
            mQuerySources.add(mCustomSrcRad);
            // The user-defined row goes to grid row 0, above Google and Wordtracker, although it
            // is created last.
            constraints.gridy = 0;
            mCustomSrcRad.addActionListener(listener);
            panel.add(mCustomSrcRad, constraints);

            mCustomValue = new JTextField(5);

            constraints.gridx = 1;
            constraints.ipadx = 30;

            constraints.fill = GridBagConstraints.NONE;
            panel.add(mCustomValue, constraints);

            return panel;
        }

        private JPanel GetButtonsPanel() {
            JPanel panel = new JPanel();
            JButton button;

            button = new JButton(Messages.getString(bundle, "button.ok"));
            button.addActionListener(new ActionListener() {
                // OK hides the dialog and saves the choice first. In all-queries mode with no
                // table selection, it asks for confirmation because every active query will be
                // processed: YES continues, CANCEL reopens this dialog, and NO only closes it.
                public void actionPerformed(ActionEvent e) {
                    setVisible(false);
                    SavePrefs();
                    int result = -1;
                    String message = null;

                    if (mAllQueries) {
                        int[] selRows = queryTable
                                .getSelectedRows();

                        if (selRows == null || selRows.length == 0)
                            message = Messages.getString(bundle,
                                    "refresh.keywords");
                    }

                    setVisible(false);

                    if (message != null) {
                        result = JOptionPane.showConfirmDialog(parentDialog,
                                message);
                    }

                    if (message == null || result == JOptionPane.YES_OPTION) {
                        final ArrayList selected = GetSelected();

                        // Automatic sources run in a BackgroundTask, so the progress dialog and
                        // polling loop do not run on the calling thread.
                        if (!mCustomSrcRad.isSelected()) {
                            new BackgroundTask() {
                                public void run() {
                                    if (mAllQueries) {
                                        NotifyKeywordsPriorities(selected);
                                    } else {
                                        // In single mode the modify dialog is hidden while its
                                        // query is looked up, then its priority field gets the new
                                        // value and the dialog is shown again.
                                        Query q = changeOptionsDialog.GetQuery();
                                        selected.add(q);
                                        changeOptionsDialog.setVisible(false);
                                        NotifyKeywordsPriorities(selected);
                                        changeOptionsDialog.GetPriorityTextField().setText(
                                        				Integer.toString(q.GetPriority()));
                                        changeOptionsDialog.setVisible(true);
                                    }
                                    // After an automatic lookup the modify dialog's priority field
                                    // is disabled, matching EnablePriorityText.
                                    if (changeOptionsDialog != null)
                                    	changeOptionsDialog.GetPriorityTextField()
                                        				.setEnabled(false);
                                }
                            }.start();
                        } else {
                            // With a modify dialog present, the custom value only goes into its
                            // field and is applied on that dialog's OK. Otherwise the value is
                            // parsed and set on the selected queries, or on every active query;
                            // unparsable text or -1 stops without changes.
                            if (changeOptionsDialog != null) {
                            	changeOptionsDialog.GetPriorityTextField().setEnabled(true);
                                changeOptionsDialog.GetPriorityTextField().setText(mCustomValue.getText());
                            } else {
                                int priority = -1;

                                try {
                                    priority = Integer
                                            .parseInt(mCustomValue.getText());
                                } catch (Exception ex) {
                                }

                                if (priority == -1)
                                    return;

                                Iterator it = GetSelected().iterator();
                                Query q;

                                while (it.hasNext()) {
                                    q = (Query) it.next();
                                    q.SetPriority(priority);
                                }
                                queryTable.repaint();
                            }
                        }
                    } else if (result == JOptionPane.CANCEL_OPTION) {
                        setVisible(true);
                    }
                }
            });
            panel.add(button);

            button = new JButton(Messages.getString(bundle, "button.cancel"));
            button.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    setVisible(false);
                }
            });
            panel.add(button);

            return panel;
        }

        /**
         * Returns the queries of the selected rows from visibleQueries. With no selection it
         * returns the activeQueries list itself rather than a copy.
         */
        private ArrayList GetSelected() {
            int[] rows = queryTable
                    .getSelectedRows();

            if (rows == null || rows.length == 0)
                return activeQueries;

            ArrayList result = new ArrayList();
            for (int i = 0; i < rows.length; i++)
                result.add(visibleQueries.get(rows[i]));

            return result;
        }

        private void BuildDialog() {
            JPanel panel = (JPanel) getContentPane();
            panel.setLayout(new GridBagLayout());

            GridBagConstraints constraints = new GridBagConstraints();
            constraints.insets = new Insets(4, 4, 4, 4);
            constraints.anchor = GridBagConstraints.CENTER;
            constraints.fill = GridBagConstraints.BOTH;
            constraints.weightx = 2;
            constraints.weighty = 2;

            constraints.gridy = 0;
            constraints.gridx = 0;
            panel.add(GetRadioPanel(), constraints);

            constraints.gridy += 3;

            panel.add(GetButtonsPanel(), constraints);

        }

        /**
         * Marks a lookup as running and clears the stored request before a new one starts.
         */
        public void ResetPriorityHttpMethod() {
            priorityGathering = true;
            priorityHttpMethod = null;
        }

        /**
         * Runs one lookup in a BackgroundTask: source 1 through UrlUtils with the lower-cased
         * name, 2 through WordtrackerClient when a key is given, and 3 through Google suggestions.
         * A null result or a cancelled progress dialog leaves the query unchanged; otherwise
         * priority and source are set and the list is re-sorted. The finally block clears
         * priorityGathering so the waiting loop moves on, even after an exception.
         */
        private void StartPriorityGathering(final ProxySettings data,
                final int source, final Query q,
                final String wordtrackerKey) {
            ResetPriorityHttpMethod();

            new BackgroundTask() {
                public void run() {

                    try {
                        Integer priority = null;

                        switch (source) {
                        case 1:
                            String noCaseName = q.GetName().toLowerCase();
                            priorityHttpMethod = UrlUtils.createMethod(noCaseName);
                            priority = IntegerUtils.valueOf(UrlUtils
                                    .getPriority(data, noCaseName,
                                            priorityHttpMethod));
                            break;

                        case 2:
                            if (wordtrackerKey != null)
                                priority = IntegerUtils.valueOf(WordtrackerClient.getPriority(data,
                                        q.GetName(), wordtrackerKey));
                            break;

                        case 3:
                            priority = GetKeywordGooglePriority(q.GetName(),
                                    priorityHttpMethod);
                            break;
                        }

                        if (priority == null || mProgressMonitor.isCanceled())
                            return;

                        q.SetPriority(priority);
                        q.SetPrioritySource(source);
                        resortQueries(queryComparator.getCriterion(), true);
                    } catch (Exception e) {
                        AbstractApplication.log(Level.INFO,
                                "Error while getting priority for keyword " + q
                                        + " : " + e.getMessage(), e);
                    } finally {
                        priorityGathering = false;
                    }
                }
            }.start();
        }

        /**
         * Processes queries one after another. Each lookup starts in the background, and this
         * method polls every 500 ms until the lookup finishes or the progress dialog is cancelled;
         * cancelling aborts the current request and ends the loop. The command buttons stay
         * disabled for the whole run.
         */
        private void NotifyKeywordsPriorities(ArrayList selected) {
            if (selected == null || selected.size() == 0)
                return;

            int source = priorityDialog.GetSelectedQueryPrioritySource();
            String wordtrackerKey = null;
            ProxySettings httpData = Application.GetDefaultProxySettings();

            if (source == 2)
                wordtrackerKey = WordtrackerPrefsDialog.GetWordtrackerKey();

            EnableKeywordsButtons(false);

            mProgressMonitor = new ProgressDialog(parentDialog, Messages
                    .getString(bundle, "set.priority.values.title"), false, bundle);
            mProgressMonitor.pack();
            mProgressMonitor.setSize(300, 150);
            mProgressMonitor.setLocationRelativeTo(parentDialog);
            mProgressMonitor.setVisible(true);

            int done = 0;
            // Progress is measured against all active queries, not the selected ones: 2 selected
            // of 8 active reach 12 and then 25 percent.
            int total = activeQueries.size();
            int i = 1;
            Query q;
            // i starts at 1, so the 1.5-second pause comes before the 10th, 20th and later
            // queries.
            for (Iterator it = selected.iterator(); it.hasNext(); ++i) {

                // Pause after every 10 keywords
                if (i % 10 == 0) {
                    try {
                        Thread.sleep(1500);
                    } catch (Exception e) {
                    }
                }

                q = (Query) it.next();

                mProgressMonitor.setNote(Messages.getString(bundle,
                        "set.priority.for", q.GetName()));
                StartPriorityGathering(httpData, source, q, wordtrackerKey);

                while (priorityGathering && !mProgressMonitor.isCanceled())
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e1) {
                    }

                if (mProgressMonitor.isCanceled()) {
                    if (priorityHttpMethod != null)
                        priorityHttpMethod.abort();

                    break;
                }
                ModifyProgress(done++, total);
            }

            EnableKeywordsButtons(true);
            mProgressMonitor.dispose();
        }

        public ProgressDialog GetProgressMonitor() {
            return mProgressMonitor;
        }

        /**
         * Finds the Google suggestion equal to the keyword, ignoring case, and turns the digits of
         * its text into the priority: "1,230 results" becomes "1230" and then 1230. A
         * NumberFormatException gives 0, and no matching suggestion gives null, which leaves the
         * query unchanged.
         */
        private Integer GetKeywordGooglePriority(String keyword,
                HttpMethod method) {
            String searchResult = "";
            Integer priority = null;
            Vector suggestions = suggestFromGoogle(keyword);
            Iterator it = suggestions.iterator();
            while (it.hasNext()) {
                Suggestion suggestion = (Suggestion) it.next();

                if (keyword.equalsIgnoreCase(suggestion.getName())) {
                    searchResult += suggestion.getDescription();
                    searchResult = GetSearchResults(searchResult);

                    try {

                        priority = IntegerUtils.valueOf(searchResult);
                    } catch (NumberFormatException e) {
                        priority = IntegerUtils.valueOf(0);
                        // suggestion not understood from source
                    }
                    break;
                }
            }
            return priority;
        }

        /**
         * Keeps only the characters '0' to '9', in order, so "about 4,500" becomes "4500".
         */
        public String GetSearchResults(String searchResult) {
            StringBuffer results = new StringBuffer(searchResult.length());

            for (int i = 0; i < searchResult.length(); i++) {
                if (searchResult.charAt(i) >= '0'
                        && searchResult.charAt(i) <= '9')
                    results.append(searchResult.charAt(i));
            }

            return results.toString();
        }

        /**
         * Enables or disables the editor's controls together while lookups run. Remove and Modify
         * are only touched while already enabled, so after a disable and enable pair they stay off
         * until the next updateButtonStates. Disabling also detaches the table and header mouse
         * listeners and clears the selected row; enabling attaches the listeners again.
         */
        private void EnableKeywordsButtons(boolean enabled) {
            importButton.setEnabled(enabled);
            priorityButton.setEnabled(enabled);
            addButton.setEnabled(enabled);
            exportButton.setEnabled(enabled);
            generateButton.setEnabled(enabled);
            colorCombo.GetColorCombo().setEnabled(enabled);
            queryCombo.setEnabled(enabled);
            showInactiveButton.setEnabled(enabled);
            suggestSourceCombo.setEnabled(enabled);
            queryTable.setEnabled(enabled);

            if (removeButton.isEnabled())
                removeButton.setEnabled(enabled);

            if (modifyButton.isEnabled())
                modifyButton.setEnabled(enabled);

            moveUpButton.setEnabled(enabled);
            moveDownButton.setEnabled(enabled);
            moveTopButton.setEnabled(enabled);
            moveBottomButton.setEnabled(enabled);

            updateTooltips(enabled);

            if (!enabled) {
            	queryTable .removeMouseListener(tableMouseListener);
                queryTable.getTableHeader().removeMouseListener(
                        headerMouseListener);
                if (queryTable.getSelectedRowCount() > 0) {
                    int index = queryTable.getSelectedRow();
                    queryTable.removeRowSelectionInterval(index, index);

                }
            } else {
                queryTable.addMouseListener(tableMouseListener);
                queryTable.getTableHeader().addMouseListener(headerMouseListener);

            }
        }

        /**
         * Computes (done + 1) * 100 / total with integer division: done 2 of total 3 gives 100,
         * and done 0 of total 3 gives 33.
         */
        private void ModifyProgress(int done, int total) {

            ++done;
            int percentage = (done * 100) / total;

            mProgressMonitor.setProgress(percentage);

        }
    }

    /**
     * Dialog that expands a line of words and quoted phrases into the combinations
     * KeywordUtils.combinations returns, lists them with word counts, and can add them all as
     * queries. At most seven parts are accepted, and column widths persist under kw.builder keys.
     */
    class KeywordBuilder {
        private JTextField keywordField;

        private JButton generateButton;

        private JButton addAllButton;

        private JButton removeButton;

        private JButton closeButton;

        private JDialog keywordDialog;

        private JTable keywordTable;

        private ArrayList keywordRows;

        private JDialog parentDialog;

        private KeywordsTableModel tableModel;

        private final String[] columnNames = {
                Messages.getString(bundle, "query.title"),
                Messages.getString(bundle, "kw.analysis.count") };

        private KeywordRowComparator sortComparator = new KeywordRowComparator();

        private JButton helpButton;

        /**
         * Rows start sorted by word count ascending, because the comparator goes from column -1 to
         * column 1.
         */
        public KeywordBuilder(JDialog parent) {
            parentDialog = parent;
            keywordDialog = new JDialog(parentDialog, Messages.getString(bundle, "kwbuilder.title"),
                    true);
            keywordRows = new ArrayList();
            tableModel = new KeywordsTableModel(keywordRows);
            keywordTable = new JTable(tableModel);
            keywordTable.setShowVerticalLines(false);
            TableColumn col1 = keywordTable.getColumnModel().getColumn(0);
            TableColumn col2 = keywordTable.getColumnModel().getColumn(1);
            col1.setCellRenderer(new WordsCellRender());
            col2.setCellRenderer(new NumberCellRender());

            helpButton = new JButton(UserInterface.helpButtonText);
            try{
                UserInterface.getHelpManager().registerHelpButton("query", helpButton);
            }
            catch(Exception e)
            {
                AbstractApplication.log(Level.INFO, "Help problem " + e.getMessage());
            }
            generateButton = new JButton(Messages.getString(bundle, "button.generate"));
            removeButton = new JButton(Messages.getString(bundle, "button.remove"));
            keywordField = new JTextField();
            addAllButton = new JButton(Messages.getString(bundle, "addall.prj"));
            closeButton = new JButton(UserInterface.cancelButtonText);
            keywordTable.getTableHeader().setDefaultRenderer(new KwHeaderRenderer());
            keywordTable.getTableHeader().addMouseListener(new HeaderSortMouseListener());
            sortComparator.setSortColumn(1);
            loadColumnWidths();
        }

        /**
         * Builds the content, sizes and places the dialog, and generates rows from the initial
         * text before it becomes visible.
         */
        public void showDialog() {
            addButtonsToDialog();
            setDialogSize();
            keywordDialog.setLocationRelativeTo(parentDialog);
            analyzeKeywords();
            keywordDialog.setVisible(true);
        }

        public void setKeywords(String text) {
            keywordField.setText(text);
        }

        /**
         * Default widths are 150 and 50. With a preferences map and no project they are used as
         * they are; otherwise project storage supplies stored widths.
         */
        private void loadColumnWidths() {
            int[] defaultColWidths = new int[] { 150, 50 };
            Project prj = project;
            if (preferencesMap != null && prj == null) {
                for (int i = 0; i < keywordTable.getColumnCount(); i++) {
                    keywordTable.getColumnModel().getColumn(i)
                            .setPreferredWidth(defaultColWidths[i]);
                }
                return;
            }
            ProjectStorage2 data = prj.GetProjectStorage();
            for (int i = 0; i < keywordTable.getColumnCount(); i++) {
                int width = data.getInt("kw.builder" + i,
                        defaultColWidths[i]);
                keywordTable.getColumnModel().getColumn(i)
                        .setPreferredWidth(width);
            }

        }

        /**
         * Saves the current column widths as strings into the preferences map when there is one,
         * otherwise into project storage.
         */
        private void saveColumnWidths() {
            Project prj = project;
            if (preferencesMap != null) {
                HashMap prefs = preferencesMap;
                for (int i = 0; i < keywordTable.getColumnCount(); i++) {
                    int width = keywordTable.getColumnModel().getColumn(i)
                            .getWidth();
                    String value = Integer.toString(width, 10);
                    prefs.put("kw.builder" + i, value);
                }

                return;
            }

            if (prj == null)
                return;

            ProjectStorage2 data = prj.GetProjectStorage();
            for (int i = 0; i < keywordTable.getColumnCount(); i++) {
                int width = keywordTable.getColumnModel().getColumn(i)
                        .getWidth();

                data.setInt("kw.builder" + i, width);
            }

        }

        private void setDialogSize() {

            keywordDialog.setSize(400, 300);
        }

        /**
         * Listeners are attached each time this runs; showDialog calls it once per builder.
         */
        private void addButtonsToDialog() {
            JPanel main = (JPanel) keywordDialog.getContentPane();
            main.setLayout(new BorderLayout(0, 4));
            addAllButton.addActionListener(new AddAllListener());
            closeButton.addActionListener(new ClearKeywordsListener());
            generateButton.addActionListener(new GenerateKeywordsListener());
            removeButton.addActionListener(new RemoveRowsListener());

            main.add(createTablePanel(), "Center");
            main.add(createButtonPanel(), "South");
        }

        private JPanel createInputPanel() {
            JPanel panel = new JPanel(new BorderLayout(4, 0));
            panel.setBorder(BorderFactory.createEmptyBorder(2, 0, 0, 2));
            panel.add(keywordField, "Center");

            // Pressing Enter in the field regenerates the rows, like the Generate button.
            keywordField.addActionListener(new GenerateKeywordsListener());
            return panel;
        }

        private JPanel createButtonPanel() {
            JPanel panel = new JPanel(new BorderLayout());
            JPanel innerPanel = new JPanel(new FlowLayout());
            innerPanel.add(helpButton);
            panel.add(innerPanel, "West");
            innerPanel = new JPanel(new FlowLayout());
            innerPanel.add(addAllButton);
            innerPanel.add(closeButton);
            panel.add(innerPanel, "East");
            innerPanel.setBorder(null);
            return panel;
        }

        private JPanel createTablePanel() {
            JPanel panel = new JPanel(new BorderLayout(4, 0));
            JPanel center = new JPanel(new BorderLayout(0, 4));
            center.add(createInputPanel(), "North");
            center.add(new CustomScrollPane(keywordTable), "Center");

            JPanel east = new JPanel(new GridLayout(2, 1, 0, 10));
            east.add(generateButton);
            east.add(removeButton);

            JPanel east2 = new JPanel(new BorderLayout());
            east2.add(east, "North");

            panel.add(center, "Center");
            panel.add(east2, "East");

            panel.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));

            return panel;
        }

        /**
         * Adds each row through addKeyword, which skips blanks and names already present and uses
         * the main color picker. It then hides the dialog, saves the widths and re-sorts. The call
         * passes the inverted order with log false, and refreshSorted flips it back when the
         * column equals the comparator's last criterion.
         */
        private void addAllKeywords() {
            for (int i = 0; i < keywordTable.getRowCount(); i++) {
                Object obj = tableModel.GetElementAt(i);
                addKeyword(obj.toString());
            }
            keywordDialog.setVisible(false);
            saveColumnWidths();
            sortAndRefresh(queryComparator.getCriterion(), false,
                    !queryComparator.isAscending());
        }

        private void closeDialog() {
            keywordDialog.setVisible(false);
        }

        private void analyzeKeywords() {
            ArrayList keywords = extractKeywords(keywordField.getText());

            // More than seven parts shows a message and leaves the table as it was.
            if (keywords.size() > 7) {
                JOptionPane.showMessageDialog(keywordDialog, Messages.getString(bundle,
                        "too.many.keywords"));
                return;
            }

            // Rows are replaced with the new combinations, sorted by the current builder column,
            // and the table is told that all data changed.
            Iterator it = KeywordUtils.combinations(keywords).iterator();
            keywordRows.clear();
            while (it.hasNext()) {
                keywordRows.add(new KeywordEntry((String) it.next()));

            }

            Collections.sort(keywordRows, sortComparator);
            tableModel.fireTableDataChanged();
        }

        /**
         * Rows are removed from the highest selected index down, so lower indices still point at
         * the same entries: with rows 1 and 3 selected, row 3 goes first.
         */
        private void removeSelectedRows() {
            int[] rows = keywordTable.getSelectedRows();
            for (int i = rows.length - 1; i >= 0; --i) {
                tableModel.RemoveRow(rows[i]);
            }
            tableModel.fireTableDataChanged();
        }

        /**
         * Quoted phrases come first as single parts, then the rest of the line is split on spaces
         * by KeywordUtils.split. The line "new york" hotel, with new york in quotes, gives "new
         * york" and "hotel".
         */
        private ArrayList extractKeywords(String keywordLine) {
            String line = keywordLine;
            ArrayList result = new ArrayList();
            ArrayList phrases = extractQuotedPhrases(line);

            line = stripPhrases(line, phrases);
            result.addAll(phrases);
            result.addAll(KeywordUtils.split(line, " "));
            return result;
        }

        /**
         * Collects each quoted phrase once, in order of first appearance.
         */
        private ArrayList extractQuotedPhrases(String keywordLine) {
            ArrayList result = new ArrayList();
            Matcher matcher = Pattern.compile("\"(.*?)\"").matcher(keywordLine);
            while (matcher.find()) {
                String keyword = matcher.group(1);
                if (!result.contains(keyword))
                    result.add(keyword);
            }

            return result;
        }

        /**
         * Removes each phrase together with its quotes. The characters '.', '*' and '?' in the
         * phrase are escaped before it is used as a regular expression.
         */
        private String stripPhrases(String line, ArrayList phrases) {
            String result = line;
            Iterator it = phrases.iterator();
            while (it.hasNext()) {

                result = result
                        .replaceAll(
                                (("\"" + it.next().toString() + "\"")
                                        .replaceAll("[.]", "[.]").replaceAll(
                                        "[*]", "[*]").replaceAll("[?]", "[?]")),
                                "");
            }
            return result;
        }

        /**
         * Sorts the builder's list by the clicked column and repaints the header.
         */
        class HeaderSortMouseListener extends MouseAdapter {
            public void mouseClicked(MouseEvent e) {
                JTable table = ((JTableHeader) e.getSource()).getTable();
                TableColumnModel columnModel = table.getColumnModel();
                int viewColumn = columnModel.getColumnIndexAtX(e.getX());
                int column = table.convertColumnIndexToModel(viewColumn);
                if (viewColumn == -1) {
                    return;
                }

                table.getTableHeader().repaint();
                sortComparator.setSortColumn(column);
                Collections.sort(keywordRows, sortComparator);
            }
        }

        /**
         * Shows the sort icon on the builder's current sort column and takes header text from
         * columnNames by model column.
         */
        class KwHeaderRenderer extends DefaultTableCellRenderer {
            public KwHeaderRenderer() {
                setHorizontalAlignment(SwingConstants.CENTER);
                setHorizontalTextPosition(SwingConstants.LEFT);
            }

            public Component getTableCellRendererComponent(JTable table, Object value, boolean selected, boolean focused, int row, int column) {
                JTableHeader header = table.getTableHeader();
                setForeground(header.getForeground());
                setBackground(header.getBackground());
                Font font = header.getFont();

                if (table.convertColumnIndexToModel(column) != sortComparator.getSortColumn()) {
                    setIcon(null);
                } else {
                    setIcon(sortComparator.isSortAscending() ? UserInterface.getSortUpIcon()
                            : UserInterface.getSortDownIcon());
                }

                setFont(font);
                setText(columnNames[table.convertColumnIndexToModel(column)]);

                setBorder(UIManager.getBorder("TableHeader.cellBorder"));

                return this;
            }
        }

        /**
         * Shows the word count centered. While sorting by word count, rows whose count
         * KeywordUtils.isEven rejects get a background 15 darker in each channel, e.g. 255 becomes
         * 240, so groups of equal counts alternate in shade.
         */
        class NumberCellRender extends DefaultTableCellRenderer {
            public Component getTableCellRendererComponent(JTable aTable, Object aValue, boolean aIsSelected,
                    boolean aHasFocus, int aRow, int aColumn) {
                setHorizontalAlignment(CENTER);
                KeywordEntry t = (KeywordEntry) tableModel.GetElementAt(aRow);

                setText(Integer.toString(t.getWordCount()));
                if (!aIsSelected) {
                    setForeground(keywordTable.getForeground());
                    Color background = keywordTable.getBackground();

                    if (!KeywordUtils.isEven(t.getWordCount())
                            && sortComparator.getSortColumn() == 1) {
                        // Darker background
                        background = new Color(background.getRed() - 15,
                                background.getGreen() - 15, background.getBlue()
                                        - 15);
                    }

                    setBackground(background);
                } else {
                    setForeground(keywordTable.getSelectionForeground());
                    setBackground(keywordTable.getSelectionBackground());
                }

                return this;
            }
        }

        /**
         * Same shading rule as NumberCellRender, applied to the keyword text column.
         */
        class WordsCellRender extends DefaultTableCellRenderer {
            public Component getTableCellRendererComponent(JTable aTable, Object aValue, boolean aIsSelected, boolean aHasFocus, int aRow, int aColumn) {
                KeywordEntry t = (KeywordEntry) tableModel.GetElementAt(aRow);

                setText(t.toString());

                if (!aIsSelected) {
                    setForeground(keywordTable.getForeground());
                    Color background = keywordTable.getBackground();

                    if (!KeywordUtils.isEven(t.getWordCount())
                            && sortComparator.getSortColumn() == 1) {
                        // Darker background
                        background = new Color(background.getRed() - 15,
                                background.getGreen() - 15, background.getBlue()
                                        - 15);
                    }

                    setBackground(background);
                } else {
                    setForeground(keywordTable.getSelectionForeground());
                    setBackground(keywordTable.getSelectionBackground());
                }

                return this;
            }
        }

        class RemoveRowsListener implements ActionListener {
            public void actionPerformed(ActionEvent e) {
                removeSelectedRows();
            }
        }

        class GenerateKeywordsListener implements ActionListener {
            public void actionPerformed(ActionEvent e) {
                analyzeKeywords();
            }
        }

        /**
         * Only hides the dialog; the rows stay in keywordRows.
         */
        class ClearKeywordsListener implements ActionListener {
            public void actionPerformed(ActionEvent e) {
                closeDialog();
            }
        }

        class AddAllListener implements ActionListener {
            public void actionPerformed(ActionEvent e) {
                addAllKeywords();
            }
        }
    }
}
