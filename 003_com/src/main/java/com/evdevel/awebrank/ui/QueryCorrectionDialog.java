/*
 * Shows a modal dialog that lists queries with a suggested spelling for each, lets the user pick
 * what to do with each suggestion, and turns those choices into lists of queries to remove and to
 * add. The constructor wraps each query in a QueryRow, builds the four-column table (check box,
 * query, suggestion, action) and blocks until OK or Cancel hides the dialog. Spelling checks run
 * in SpellCheckTask, which writes suggestions into the rows, drives a modal ProgressDialog and
 * calls Finished to repaint the table. After the constructor returns, callers read
 * GetRemovedQueries and GetAddedQueries, which are null unless OK produced entries. The chosen
 * source index is kept in project storage, and the last export folder in application storage.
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
import com.evdevel.ui.ThemeColors;
import com.evdevel.ui.UiUtils;
import com.evdevel.util.HttpUtil;
import com.evdevel.util.LocalizedStrings;
import com.evdevel.util.TextEscaper;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.BufferedReader;
import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.logging.Level;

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

public class QueryCorrectionDialog extends JDialog {
  /**
   * Caller's query list, read only by BuildModel to create the rows.
   */
  private ArrayList mQueries;
  /**
   * One QueryRow per query, in the same order as the table rows; the listeners use table row
   * indices directly as indexes into this list.
   */
  private ArrayList mModel;
  private JTable mQueriesTable;
  private JButton mOk;
  private JButton mCancel;
  private JButton mExport;
  private JComboBox mTranslationSource;
  private JButton mCheckSpelling;
  private JButton mSelect;
  private Project mProject;

  private static ResourceBundle mStrBundle = AbstractApplication.getResourceBundle();
  /**
   * Created lazily by DoOk and only when a row asks for replacement, so it stays null after Cancel
   * or when no row needs it; callers must check for null.
   */
  private ArrayList mRemovedQueries;
  /**
   * Created lazily by DoOk when any row is replaced or added; null otherwise.
   */
  private ArrayList mAddedQueries;

  /**
   * Preference key under which project storage keeps the flat combo index of the last used
   * spelling source.
   */
  private static final String kLastSourceIndex = "SpellLastSourceIndex";

  /**
   * Header text for the columns; the first is blank because it is the fixed-width check box
   * column. Order must match kColumnClasses and QueryTableModel.getValueAt.
   */
  private static final String[] kColumnNames = {
      "",
      LocalizedStrings.getString(mStrBundle, "query.title"),
      LocalizedStrings.getString(mStrBundle, "spelling"),
      LocalizedStrings.getString(mStrBundle, "spelling.action")
  };

  /**
   * Column classes pick the renderers: Boolean gets JTable's built-in check box, and Query, String
   * and Integer map to the custom renderers registered in BuildPanel. The Integer column holds one
   * of the action constants.
   */
  private static final Class[] kColumnClasses = {
      Boolean.class,
      Query.class,
      String.class,
      Integer.class
  };

  /**
   * Look-and-feel header cell border, reused by HeaderRender so the custom header renderer still
   * draws the standard cell borders.
   */
  private static final Border kHeaderBorder = UIManager.getBorder("TableHeader.cellBorder");

  /**
   * Because the dialog is created modal and setVisible(true) is the last step, this constructor
   * does not return until OK or Cancel hides the dialog.
   */
  public QueryCorrectionDialog(JDialog parent, ArrayList queries, Project project) {
    super(parent, LocalizedStrings.getString(mStrBundle, "query.spelling"), true);
    mQueries = queries;
    mProject = project;
    // The model must exist before BuildPanel, because the table model reads mModel for its row
    // count.
    BuildModel();
    BuildPanel();
    setSize(900, 600);
    setLocationRelativeTo(parent);
    setVisible(true);
  }

  /**
   * Each row starts checked, with no spelling (null) and kNoAction.
   */
  private void BuildModel() {
    mModel = new ArrayList();
    for (int i = 0; i < mQueries.size(); i++) {
      Query query = (Query) mQueries.get(i);
      QueryRow row = new QueryRow(query);
      mModel.add(row);
    }
  }

  /**
   * Builds the table, the source chooser with its Select menu and Check button, and the
   * Export/OK/Cancel bar, then restores the saved source.
   */
  private void BuildPanel() {
    mQueriesTable = new JTable(new QueryTableModel());
    UserInterface.setupTable(mQueriesTable);
    mQueriesTable.getTableHeader().setDefaultRenderer(new HeaderRender());
    mQueriesTable.addMouseListener(new ToggleListener());
    mQueriesTable.addMouseListener(new PopupListener());
    mQueriesTable.setDefaultRenderer(Query.class, new QueryRenderer());
    mQueriesTable.setDefaultRenderer(String.class, new StringRenderer());
    mQueriesTable.setDefaultRenderer(Integer.class, new IntegerRenderer());
    mQueriesTable.setIntercellSpacing(new Dimension(0, 1));
    mQueriesTable.setShowVerticalLines(false);
    // The check box column is pinned to 20 pixels by equal min, max and preferred widths.
    TableColumn col = mQueriesTable.getTableHeader().getColumnModel().getColumn(0);
    col.setPreferredWidth(20);
    col.setMaxWidth(20);
    col.setMinWidth(20);
    mTranslationSource = new JCombo();
    // A source can offer several named variants, and each (source, name) pair becomes one combo
    // item, so the combo index is flat across sources. For example, sources with 2 and 3 names
    // give indices 0 to 4.
    ArrayList sources = SearchEngineRegistry.getTranslationSources();
    for (Iterator it = sources.iterator(); it.hasNext();) {
      ITranslationSource source = (ITranslationSource) it.next();
      String [] sourceNames = source.GetDidYouMeanSourceNames();
      for (int i = 0; i < sourceNames.length; i++) {
        TranslationSourceItem item = new TranslationSourceItem(source, sourceNames[i]);
        mTranslationSource.addItem(item);
      }
    }
    mTranslationSource.setRenderer(new TranslationRenderer());
    mCheckSpelling = new JButton(LocalizedStrings.getString(mStrBundle, "check.spelling"));
    mCheckSpelling.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent ev) {
        CheckSpelling();
      }
    });
    JPanel bar = new JPanel(new BorderLayout());
    JPanel top = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
    top.add(new JLabel(LocalizedStrings.getString(mStrBundle, "event.source") + ":"));
    top.add(Box.createHorizontalStrut(2));
    top.add(mTranslationSource);
    top.add(Box.createHorizontalStrut(5));
    mSelect = new JButton(LocalizedStrings.getString(mStrBundle, "button.select"));    
    top.add(mSelect);
    mSelect.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent ev) {
        // The menu is rebuilt on each click and shown just below the Select button; its items
        // change only the check boxes, not the table's row highlight.
        JPopupMenu menu = new JPopupMenu();
        JMenuItem item = new JMenuItem(LocalizedStrings.getString(mStrBundle, "sel.all"));
        item.addActionListener(new ActionListener() {
          public void actionPerformed(ActionEvent ev) {
            SelectAll(true);
          }
        });
        menu.add(item);
        item = new JMenuItem(LocalizedStrings.getString(mStrBundle, "sel.none"));
        item.addActionListener(new ActionListener() {
          public void actionPerformed(ActionEvent ev) {
            SelectAll(false);
          }
        });
        menu.add(item);
        item = new JMenuItem(LocalizedStrings.getString(mStrBundle, "sel.invert"));
        item.addActionListener(new ActionListener() {
          public void actionPerformed(ActionEvent ev) {
            InvertSelection();
          }
        });
        menu.add(item);
        menu.show(mSelect, 0, mSelect.getHeight());
      }
    });
    
    bar.add(top, BorderLayout.WEST);
    bar.add(mCheckSpelling, BorderLayout.EAST);
    JPanel bottom = new JPanel(new FlowLayout());
    mOk = new JButton(AbstractUserInterface.okLabel);
    mCancel = new JButton(AbstractUserInterface.cancelLabel);
    // Cancel still saves the chosen source but skips DoOk, so both result lists stay null.
    mCancel.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent ev) {
        SavePrefs();
        setVisible(false);
      }
    });
    // DoOk must fill the result lists before setVisible(false), because hiding the dialog lets the
    // constructor return to the caller.
    mOk.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent ev) {
        SavePrefs();
        DoOk();
        setVisible(false);
      }
    });
    mExport = new JButton(LocalizedStrings.getString(mStrBundle, "button.export") + "...");
    mExport.addActionListener(new ExportListener());
    bottom.add(mExport);
    bottom.add(Box.createHorizontalStrut(50));
    bottom.add(mOk);
    bottom.add(mCancel);
    JPanel panel = (JPanel) getContentPane();
    panel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
    panel.setLayout(new BorderLayout(3, 3));
    panel.add(bar, BorderLayout.NORTH);
    panel.add(new CustomScrollPane(mQueriesTable), BorderLayout.CENTER);
    panel.add(bottom, BorderLayout.SOUTH);
    // Runs after the combo is filled, since LoadPrefs checks the saved index against the item
    // count.
    LoadPrefs();
  }

  /**
   * For a replace row, the original query goes to the removed list and a copy renamed to the
   * suggestion goes to the added list. For an add row, only the copy is added. For example,
   * "colour" with suggestion "color" and replace gives removed [colour] and added [color]. The
   * copy's ID is set to -1 so it does not carry the original's ID.
   */
  private void DoOk() {
    for (Iterator it = mModel.iterator(); it.hasNext();) {
      QueryRow row = (QueryRow) it.next();
      if (row.getAction() == kNoAction)
        continue;
      if (row.getAction() == kReplaceWithSpelling) {
        if (mRemovedQueries == null)
          mRemovedQueries = new ArrayList();
        if (mAddedQueries == null)
          mAddedQueries = new ArrayList();
        mRemovedQueries.add(row.getQuery());
        Query query = new Query(row.getQuery());
        query.SetID(-1);
        query.SetName(row.getSpelling());
        mAddedQueries.add(query);
      }
      if (row.getAction() == kAddSpellingAsKeyword) {
        if (mAddedQueries == null)
          mAddedQueries = new ArrayList();
        Query query = new Query(row.getQuery());
        query.SetID(-1);
        query.SetName(row.getSpelling());
        mAddedQueries.add(query);
      }
    }
  }

  public ArrayList GetRemovedQueries() {
    return mRemovedQueries;
  }

  public ArrayList GetAddedQueries() {
    return mAddedQueries;
  }

  /**
   * Stores the combo's selected index, which is -1 when nothing is selected; that value is then
   * stored as well.
   */
  private void SavePrefs() {
    if (mProject != null) {
      mProject.GetStorage().setIntPreference(kLastSourceIndex, mTranslationSource.getSelectedIndex());
    }
  }

  /**
   * Defaults to 0 without a project. A saved index that is no longer below the item count, for
   * example after a source was removed, is ignored and the combo keeps its default selection.
   */
  private void LoadPrefs() {
    int index = 0;
    if (mProject != null) {
      index = mProject.GetStorage().getIntPreference(kLastSourceIndex, 0);
    }
    if (index < mTranslationSource.getItemCount()) {
      mTranslationSource.setSelectedIndex(index);
    }
  }

  /**
   * Sets every row's check box and repaints the whole table.
   */
  private void SelectAll(boolean select) {
    for (Iterator it = mModel.iterator(); it.hasNext();) {
      QueryRow row = (QueryRow) it.next();
      row.setSelected(select);
    }
    ((QueryTableModel) mQueriesTable.getModel()).fireTableDataChanged();
  }

  /**
   * Flips every row's check box, so checked rows become unchecked and the rest become checked.
   */
  private void InvertSelection() {
    for (Iterator it = mModel.iterator(); it.hasNext();) {
      QueryRow row = (QueryRow) it.next();
      row.setSelected(!row.getSelected());
    }
    ((QueryTableModel) mQueriesTable.getModel()).fireTableDataChanged();
  }

  /**
   * Collects the checked rows, not the highlighted ones, and warns and stops when there are none.
   */
  private void CheckSpelling() {
    // get selected rows
    ArrayList selected = new ArrayList();
    for (Iterator it = mModel.iterator(); it.hasNext();) {
      QueryRow row = (QueryRow) it.next();
      if (row.getSelected())
        selected.add(row);
    }
    if (selected.size() == 0) {
      JOptionPane.showMessageDialog(this, LocalizedStrings.getString(mStrBundle, "spelling.noselection"),
          LocalizedStrings.getString(mStrBundle, "warning"), JOptionPane.WARNING_MESSAGE);
      return;
    }
    // The order matters: the dialog's maximum and the task's dialog reference are set before
    // start, because run uses them at once. dlg.Show comes last because the modal setVisible
    // blocks until run or Cancel hides the dialog.
    SpellCheckTask task = new SpellCheckTask(selected);
    ProgressDialog dlg = new ProgressDialog(task);
    dlg.SetMax(selected.size());
    task.setProgressDialog(dlg);
    task.start();
    dlg.Show();
  }

  /**
   * Repaints all rows. It is called at the end of the task, on cancel, and after actions or check
   * boxes change.
   */
  private void Finished() {
    ((QueryTableModel) mQueriesTable.getModel()).fireTableDataChanged();
  }

  /**
   * Rows with a null spelling (not yet checked) or an empty one (the source found no correction)
   * keep their current action, so actions change only where a real suggestion exists.
   */
  private void SelectAction(QueryRow row, int action) {
    if (row.getSpelling() == null || row.getSpelling().length() == 0)
      return;
    row.setAction(action);
  }

  /**
   * Works on the table's highlighted rows, not on the check box column.
   */
  private void SelectActionOnTable(int action) {
    int[] rows = mQueriesTable.getSelectedRows();
    if (rows == null || rows.length == 0)
      return;
    for (int i = 0; i < rows.length; i++) {
      QueryRow row = (QueryRow) mModel.get(rows[i]);
      SelectAction(row, action);
    }
    Finished();
  }

  /**
   * Shows each action constant as localized text; any other value keeps the default text set by
   * super.
   */
  static class IntegerRenderer extends DefaultTableCellRenderer {
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
      JLabel l = (JLabel) super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
      Integer i = (Integer) value;
      String s = null;
      switch (i.intValue()) {
        case kNoAction:
          s = LocalizedStrings.getString(mStrBundle, "spelling.action.no");
          break;
        case kReplaceWithSpelling:
          s = LocalizedStrings.getString(mStrBundle, "spelling.action.replace");
          break;
        case kAddSpellingAsKeyword:
          s = LocalizedStrings.getString(mStrBundle, "spelling.action.add");
          break;
      }
      if (s != null)
        l.setText(s);
      return l;
    }
  }

  /**
   * A null value means the row was never checked and shows blank. An empty string means no
   * correction was found and shows the OK label in green. Any other text is a suggestion and is
   * shown in red. Colors apply only to unselected rows, so the selection colors stay readable.
   */
  static class StringRenderer extends DefaultTableCellRenderer {
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
      JLabel l = (JLabel) super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
      String s = (String) value;
      if (s == null) {
        l.setText("");
      } else {
        if (s.length() == 0) {
          if (!isSelected)
            l.setForeground(ThemeColors.darkGreen);
          l.setText(UserInterface.okLabel);
        } else {
          if (!isSelected)
            l.setForeground(ThemeColors.darkRed);
        }
      }
      return l;
    }
  }

  /**
   * Shows the query's name in the query's own color, except on selected rows.
   */
  static class QueryRenderer extends DefaultTableCellRenderer {
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
      JLabel l = (JLabel) super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
      Query query = (Query) value;
      l.setText(query.GetName());
      if (!isSelected)
        l.setForeground(query.GetColor());
      return l;
    }
  }

  /**
   * Copies the header's colors and the look-and-feel border so the replaced header renderer looks
   * like a normal table header.
   */
  static class HeaderRender extends DefaultTableCellRenderer {
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
      Component c = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
      JTableHeader header = table.getTableHeader();
      setForeground(header.getForeground());
      setBackground(header.getBackground());
      setBorder(kHeaderBorder);
      return c;
    }
  }

  /**
   * Modal progress window owned by this dialog. Its Cancel button hides it and flags the task to
   * stop.
   */
  class ProgressDialog extends JDialog {
    private JProgressBar mProgressBar;
    private JLabel mProgressLabel;
    private JLabel mInfo;
    private JButton mCancel;
    private SpellCheckTask mRunner;

    public ProgressDialog(SpellCheckTask runner) {
      super(QueryCorrectionDialog.this, LocalizedStrings.getString(mStrBundle, "kw.analysis.pr"), true);
      mRunner = runner;
      BuildPanel();
    }

    /**
     * Hiding first releases the CheckSpelling call that is blocked in Show. The task only sees the
     * cancel flag at its next check.
     */
    private void StopTranslating() {
      setVisible(false);
      mRunner.cancel();
    }

    private void BuildPanel() {
      JPanel panel = (JPanel) getContentPane();
      panel.setLayout(new BorderLayout(3, 3));
      panel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
      JPanel child = new JPanel(new GridBagLayout());
      GridBagConstraints cc = new GridBagConstraints();
      cc.insets = new Insets(3, 0, 3, 0);
      cc.gridx = 0;
      cc.gridy = 0;
      cc.weightx = 1.0;
      cc.fill = GridBagConstraints.HORIZONTAL;
      mProgressLabel = new JLabel();
      mInfo = new JLabel();
      mProgressBar = new JProgressBar();
      child.add(mInfo, cc);
      cc.gridy++; child.add(mProgressBar, cc);
      cc.gridy++; child.add(mProgressLabel, cc);
      panel.add(child, BorderLayout.CENTER);
      mCancel = new JButton(UserInterface.GetSimpleResource("o.t"));
      child = new JPanel(new FlowLayout());
      child.add(mCancel);
      mCancel.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent ev) {
          StopTranslating();
        }
      });
      panel.add(child, BorderLayout.SOUTH);
    }

    /**
     * Blocks until the dialog is hidden, because it is modal.
     */
    public void Show() {
      setSize(400, 200);
      setLocationRelativeTo(QueryCorrectionDialog.this);
      setVisible(true);
    }

    /**
     * The info label sits above the progress bar and the current label below it.
     */
    public void SetMessage(String info, String current) {
      mProgressLabel.setText(current);
      mInfo.setText(info);
    }

    public void SetMax(int max) {
      mProgressBar.setMaximum(max);
    }

    public void SetValue(int val) {
      mProgressBar.setValue(val);
    }
  }

  /**
   * Per-row state. The spelling stays null until a check succeeds for the row. The action is one
   * of the k* constants.
   */
  static class QueryRow {
    private boolean selected;
    private Query query;
    private String spelling;
    private int action;

    public QueryRow(Query query) {
      action = kNoAction;
      selected = true;
      this.query = query;
    }

    public boolean getSelected() {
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

    public String getSpelling() {
      return spelling;
    }

    public void setSpelling(String spelling) {
      this.spelling = spelling;
    }

    public void setAction(int action) {
      this.action = action;
    }

    public int getAction() {
      return action;
    }

  }

  /**
   * Values stored in QueryRow.action and shown in column 3. IntegerRenderer's switch cases and
   * DoOk's comparisons rely on these exact constants.
   */
  public static final int kNoAction = 0;
  public static final int kReplaceWithSpelling = 1;
  public static final int kAddSpellingAsKeyword = 2;

  /**
   * Read-only view over mModel: isCellEditable is not overridden, so AbstractTableModel's default
   * false applies and ToggleListener flips the check boxes instead.
   */
  class QueryTableModel extends AbstractTableModel {
    public Class getColumnClass(int columnIndex) {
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
        // Autoboxing yields Boolean and Integer, matching kColumnClasses so the right renderers
        // are chosen.
        case 0: return row.getSelected();
        case 1: return row.getQuery();
        case 2: return row.getSpelling();
        case 3: return row.getAction();
      }
      // Reached only for a column index outside 0 to 3.
      return null;
    }
  }

  /**
   * A click in column 0 toggles that row's check box. rowAtPoint returns -1 for clicks below the
   * last row, which are ignored.
   */
  class ToggleListener extends MouseAdapter {
    public void mouseClicked(MouseEvent ev) {
      if (mQueriesTable.columnAtPoint(ev.getPoint()) != 0)
        return;
      int row = mQueriesTable.rowAtPoint(ev.getPoint());
      if (row == -1)
        return;
      QueryRow qrow = (QueryRow) mModel.get(row);
      qrow.setSelected(!qrow.getSelected());
      ((QueryTableModel) mQueriesTable.getModel()).fireTableDataChanged();
    }
  }

  /**
   * Pairs a source with one of its variant names; both the renderer and SpellCheckTask.run need
   * the pair.
   */
  static class TranslationSourceItem {
    ITranslationSource source;
    String sourceName;

    public TranslationSourceItem(ITranslationSource source, String sourceName) {
      this.source = source;
      this.sourceName = sourceName;
    }
  }

  /**
   * Shows the source's display name for the variant instead of the item's default toString text.
   */
  static class TranslationRenderer extends DefaultListCellRenderer {
    public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
      Component c = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
      TranslationSourceItem item = (TranslationSourceItem) value;
      setText(item.source.GetDidYouMeanSourceDisplayName(item.sourceName));
      return c;
    }
  }

  /**
   * Listens to both press and release because, per Swing, the popup trigger fires on different
   * events on different platforms.
   */
  class PopupListener extends MouseAdapter {
    public void mousePressed(MouseEvent e) {
      showPopup(e);
    }

    public void mouseReleased(MouseEvent e) {
      showPopup(e);
    }

    private void showPopup(MouseEvent e) {
      if (e.isPopupTrigger()) {
        int row = mQueriesTable.rowAtPoint(e.getPoint());
        // Right-clicking a row that is not highlighted makes it the only highlighted row, so the
        // menu acts on it. Right-clicking a highlighted row keeps a multi-row highlight.
        if (!mQueriesTable.isRowSelected(row))
          mQueriesTable.getSelectionModel().setSelectionInterval(row, row);
        JPopupMenu menu = new JPopupMenu();
        JMenuItem item = new JMenuItem(LocalizedStrings.getString(mStrBundle, "spelling.action.no"));
        item.addActionListener(new ActionListener() {
          public void actionPerformed(ActionEvent ev) {
            SelectActionOnTable(kNoAction);
          }
        });
        menu.add(item);
        item = new JMenuItem(LocalizedStrings.getString(mStrBundle, "spelling.action.replace"));
        item.addActionListener(new ActionListener() {
          public void actionPerformed(ActionEvent ev) {
            SelectActionOnTable(kReplaceWithSpelling);
          }
        });
        menu.add(item);
        item = new JMenuItem(LocalizedStrings.getString(mStrBundle, "spelling.action.add"));
        item.addActionListener(new ActionListener() {
          public void actionPerformed(ActionEvent ev) {
            SelectActionOnTable(kAddSpellingAsKeyword);
          }
        });
        menu.add(item);
        // These last two items set or clear the check boxes of the highlighted rows only.
        item = new JMenuItem(LocalizedStrings.getString(mStrBundle, "button.select"));
        item.addActionListener(new ActionListener() {
          public void actionPerformed(ActionEvent ev) {
            int[] rows = mQueriesTable.getSelectedRows();
            if (rows == null || rows.length == 0)
              return;
            for (int i = 0; i < rows.length; i++) {
              QueryRow qrr = (QueryRow) mModel.get(rows[i]);
              qrr.setSelected(true);
            }
            Finished();
          }
        });
        menu.add(item);
        item = new JMenuItem(LocalizedStrings.getString(mStrBundle, "deselect"));
        item.addActionListener(new ActionListener() {
          public void actionPerformed(ActionEvent ev) {
            int[] rows = mQueriesTable.getSelectedRows();
            if (rows == null || rows.length == 0)
              return;
            for (int i = 0; i < rows.length; i++) {
              QueryRow qrr = (QueryRow) mModel.get(rows[i]);
              qrr.setSelected(false);
            }
            Finished();
          }
        });
        menu.add(item);
        menu.show(e.getComponent(), e.getX(), e.getY());
      }
    }
  }

  /**
   * Background spelling pass over the rows checked when it was created. It updates each row's
   * spelling and the progress dialog, and polls the cancelled flag.
   */
  class SpellCheckTask extends GroupThread {
    private ArrayList rows;
    private boolean cancelled;
    private ProgressDialog progressDialog;

    public SpellCheckTask(ArrayList rows) {
      this.rows = rows;
    }

    public void setProgressDialog(ProgressDialog dlg) {
      this.progressDialog = dlg;
    }

    /**
     * The source is read once at the start, so changing the combo during a pass has no effect on
     * it.
     */
    public void run() {
      TranslationSourceItem item = (TranslationSourceItem) mTranslationSource.getSelectedItem();
      ITranslationSource source = item.source;
      progressDialog.SetValue(0);
      for (int i = 0; i < rows.size(); i++) {
        // Before every request except the first, it pauses ten one-second steps and checks for
        // cancellation at each step. So n rows take at least 10*(n-1) seconds; for example, 4 rows
        // take at least 30 seconds.
        if (i != 0) {
          progressDialog.SetValue(i);
          // wait ten seconds between two requests, checking for cancellation every second
          for (int j = 0; j < 10; j++) {
            progressDialog.SetMessage(LocalizedStrings.getString(mStrBundle, "sleep.between.requests"), LocalizedStrings.format(mStrBundle, "progress.spell1", String.valueOf(i), String.valueOf(rows.size())));
            if (cancelled)
              return;
            try { Thread.sleep(1000); } catch (InterruptedException ie) {
            }
          }
        }
        QueryRow row = (QueryRow) rows.get(i);
        progressDialog.SetMessage(LocalizedStrings.format(mStrBundle, "progress.spell", row.getQuery().GetName()), LocalizedStrings.format(mStrBundle, "progress.spell1", String.valueOf(i), String.valueOf(rows.size())));
        try {
          String charset = "utf-8";
          String agent = "Mozilla/5.0 (Windows; U; Windows NT 5.1; en-US; rv:1.8.1.1) Gecko/20061204 Firefox/2.0.0.1";
          URL url = new URL(source.GetDidYouMeanURL(row.getQuery(), item.sourceName));
          // Fetches the source's suggestion URL for the query with a 30000 ms timeout, the
          // application's proxy settings and a fixed user agent, and reads the whole reply as
          // UTF-8 into one string.
          BufferedReader in = HttpUtil.fetchReaderWithAgent(url, 30000, 1, charset, Application.GetDefaultProxySettings(), agent);
          String line;
          StringBuffer buf = new StringBuffer();
          while ((line = in.readLine()) != null) {
            buf.append(line);
          }
          in.close();
          // Checked after the slow fetch, so a cancel during the request leaves this row
          // unchanged.
          if (cancelled)
            return;
          String xml = buf.toString();
          // pass buffer to translation source
          String correct = source.GetCorrectSpelling(xml, item.sourceName);
          // A null from the source becomes an empty string, which StringRenderer shows as OK and
          // SelectAction refuses to act on.
          if (correct == null)
            row.setSpelling("");
          else
            row.setSpelling(TextEscaper.unescape(correct));
          progressDialog.SetValue(i);
        } catch (Exception ex){
          Application.log(Level.INFO, "Could not retrieve spelling for "+row.getQuery().GetName(), ex);
        }
      }
      // Hiding the dialog releases CheckSpelling. A cancelled pass returns early instead, because
      // StopTranslating has already hidden it.
      progressDialog.setVisible(false);
      Finished();
    }

    /**
     * Sets the flag that run polls and repaints at once, so rows finished so far are shown.
     */
    public void cancel() {
      cancelled = true;
      Finished();
    }
  }

  /**
   * Writes the table to a CSV file picked by the user, starting in the last used folder or the
   * user's home.
   */
  class ExportListener implements ActionListener {
    public void actionPerformed(ActionEvent ev) {
      JFileChooser chooser;
      String path = Application.GetStorage().getString("QCLastExportPath", System.getProperty("user.home"));
      chooser = new JFileChooser(path);
      int rez = chooser.showSaveDialog(QueryCorrectionDialog.this);
      if (rez != JFileChooser.APPROVE_OPTION)
        return;
      File f = chooser.getSelectedFile();
      if (f == null)
        return;
      if (f.isDirectory())
        return;
      // A name with no dot gets the configured CSV extension added.
      if (f.getName().indexOf('.') == -1) {
        // add default extension
        f = new File(f.getAbsolutePath() + "." + ReportPreferencesPanel.getCsvFileExtension());
      }
      // If the file already exists, the user must confirm overwriting it; declining returns
      // without writing.
      if (f.exists()) {
        rez = JOptionPane.showConfirmDialog(QueryCorrectionDialog.this, LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "file.overwrite"),
            LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "warning"), JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
        if (rez != JFileChooser.APPROVE_OPTION)
          return;
      }
      // Remembers the parent folder of the chosen file as the start folder for the next export.
      String current = f.getParentFile().getAbsolutePath();
      Application.GetStorage().putString("QCLastExportPath", current);
      UiUtils.exportTableToCsv(mQueriesTable, f, ReportUtils.csvSeparator(), new int[]{0,3} );
    }
  }

}
