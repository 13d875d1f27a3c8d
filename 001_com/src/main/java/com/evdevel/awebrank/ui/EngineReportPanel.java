/*
 * Shows, for the selected project URL, the best position each search engine gave each query on a
 * day chosen in a combo box, as a sortable Swing table. rebuildRows turns the flat rows of a
 * ReportModelBuilder model (engine, query, URL, position) into one RowEntry per query, holding a
 * map of positions by engine. ReportTableModel serves those rows lazily and rebuilds them whenever
 * rowsValid is false. Day changes, list changes and refresh either drop the cached flat model or
 * mark the rows stale, then call refreshIfVisible. The header renderer, the click listener and
 * RowComparator all share sortColumn and sortAscending.
 */
package com.evdevel.awebrank.ui;

import com.evdevel.awebrank.listeners.QueryDatabase;
import com.evdevel.awebrank.project.NamedColor;
import com.evdevel.awebrank.project.Project;
import com.evdevel.awebrank.searchengine.ISearchEngine;
import com.evdevel.awebrank.searchengine.Query;
import com.evdevel.util.DayDate;
import com.evdevel.util.LocalizedStrings;
import com.evdevel.util.SingleBevelBorder;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.net.URL;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.UIManager;
import javax.swing.event.TableModelEvent;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

public class EngineReportPanel extends com.evdevel.awebrank.ui.ProjectReportPanel {
   private final Project project;
   private final UserInterface userInterface;
   private final QueryDatabase reportHost;
   private final Logger logger;
   private final ResourceBundle resourceBundle;
   private JTable table;
   /**
    * False means the next getRowCount or getValueAt call on ReportTableModel runs rebuildRows
    * first.
    */
   private boolean rowsValid;
   /**
    * RowEntry objects in display order; rebuildRows clears and refills the same list rather than
    * replacing it.
    */
   private ArrayList rows;
   private HashMap rowsByKey = null;
   /**
    * Flat model from ReportModelBuilder, or one given through setTableModel; null means
    * rebuildRows must build it again.
    */
   private TableModel tableModel;
   private DefaultTableCellRenderer textRenderer;
   private CenteredRenderer numberRenderer;
   private JComboBox dayCombo;
   /**
    * Stays false while loadDays refills the combo, so the combo's action events during the refill
    * do not start a reload.
    */
   private boolean daysLoaded = true;
   /**
    * Model column index of the sort: 0 is the query label, n is engineNames.get(n - 1).
    */
   private int sortColumn = 0;
   private boolean sortAscending = true;
   private ReportTableModel tableModelImpl;
   private ArrayList engineNames;
   /**
    * When set, the next RowComparator keeps the current direction and clears this flag, instead of
    * flipping the order.
    */
   private boolean reloadPending = false;
   private static final String[] columnKeys = new String[]{"ts.query"};
   /**
    * Only index 0 is ever read, by getColumnClass for the query column.
    */
   private static final Class[] columnClasses = new Class[]{EngineReportPanel.class$java$lang$String == null ? (EngineReportPanel.class$java$lang$String = class$(
         "java.lang.String")) : EngineReportPanel.class$java$lang$String, EngineReportPanel.class$java$lang$String == null ? (EngineReportPanel.class$java$lang$String = class$(
         "java.lang.String")) : EngineReportPanel.class$java$lang$String};
   private static final String noDataKey = "cr.nf";
   /**
    * Filled on first use by class$, so each class is looked up by name once.
    */
   static Class class$java$lang$String;
   static Class class$java$lang$Integer;

   /**
    * Registers with the report host at once, but project observation starts only in buildPanel;
    * the engine list is read here once and fixes the table's column count.
    */
   public EngineReportPanel(Project p, UserInterface ui, QueryDatabase rep, ResourceBundle r, java.util.logging.Logger lg) {
      this.project = p;
      this.userInterface = ui;
      this.reportHost = rep;
      this.reportHost.addObserver(this);
      this.resourceBundle = r;
      this.logger = lg;
      this.engineNames = this.project.GetSearchEngineNames();
   }

   /**
    * A model given here is used by rebuildRows as is, skipping the builder, until something sets
    * tableModel to null again.
    */
   public void setTableModel(TableModel tabM) {
      this.tableModel = tabM;
   }

   /**
    * Must run before any refresh path, because those use dayCombo, table and tableModelImpl, which
    * are created here.
    */
   public JPanel buildPanel() {
      this.project.AddProjectObserver(this);
      this.tableModelImpl = new ReportTableModel(this);
      this.table = new JTable(this.tableModelImpl);
      this.table.setShowVerticalLines(false);
      JScrollPane sp = new JScrollPane(this.table);
      sp.setBorder(SingleBevelBorder.CreateLowered());
      JPanel outP = new JPanel(new GridBagLayout());
      GridBagConstraints gc = new GridBagConstraints();
      JPanel topP = new JPanel(new GridBagLayout());
      JLabel tmpLbl = new JLabel(LocalizedStrings.format(this.resourceBundle, "current.date"));
      gc.gridx = 0;
      gc.gridy = 0;
      gc.insets = new Insets(2, 2, 2, 2);
      topP.add(tmpLbl, gc);
      this.dayCombo = new JComboBox();
      gc.gridx = 1;
      gc.gridy = 0;
      topP.add(this.dayCombo, gc);
      // Any selection change drops the cached flat model, so the next rebuild queries the chosen
      // day; the reload and repaint happen only once loadDays has finished filling the combo.
      this.dayCombo.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent ae) {
            EngineReportPanel.this.tableModel = null;
            if(EngineReportPanel.this.daysLoaded) {
               EngineReportPanel.this.reloadPending = true;
               EngineReportPanel.this.refreshIfVisible();
            }
         }
      });
      JPanel dayP = new JPanel(new GridBagLayout());
      gc.gridx = 0;
      gc.gridy = 0;
      gc.gridwidth = 1;
      gc.weightx = 1.0D;
      gc.insets = new Insets(0, 0, 0, 0);
      // These keep the date selector at the right of the top row.
      gc.anchor = GridBagConstraints.EAST;
      gc.fill = GridBagConstraints.NONE;
      // dayP holds topP (the label and combo) in the first row, and the scroll pane takes the
      // second row below it.
      outP.add(dayP, gc);
      gc.gridx = 1;
      gc.gridy = 0;
      gc.anchor = GridBagConstraints.EAST;
      gc.fill = GridBagConstraints.HORIZONTAL;
      dayP.add(topP, gc);
      gc.gridx = 0;
      gc.gridy = 1;
      gc.weightx = 1.0D;
      gc.weighty = 1.0D;
      gc.gridwidth = 2;
      gc.gridheight = 1;
      // Fill BOTH with anchor CENTER and full weights lets the table take all remaining
      // space across both grid columns.
      gc.fill = GridBagConstraints.BOTH;
      gc.anchor = GridBagConstraints.CENTER;
      outP.add(sp, gc);
      // The renderers are created once and reused if buildPanel runs again.
      if(this.textRenderer == null) {
         this.textRenderer = new DefaultTableCellRenderer();
      }

      this.table.setDefaultRenderer(class$java$lang$String == null ? (class$java$lang$String = class$("java.lang.String")) : class$java$lang$String, this.textRenderer);
      if(this.numberRenderer == null) {
         this.numberRenderer = new CenteredRenderer(this);
      }

      // Engine columns report Integer as their class, so they get the centred renderer even when a
      // cell holds the not-found text.
      this.table.setDefaultRenderer(class$java$lang$Integer == null ? (class$java$lang$Integer = class$("java.lang.Integer")) : class$java$lang$Integer, this.numberRenderer);
      JTableHeader th = this.table.getTableHeader();
      // The header renderer, the click listener and the tooltip listener all read this panel's
      // state through the owner reference.
      th.setDefaultRenderer(new SortHeaderRenderer(this));
      th.addMouseListener(new HeaderClickListener(this));
      th.addMouseMotionListener(new HeaderTooltipListener(this));
      return outP;
   }

   /**
    * Builds one row per query for a single selected URL from the flat model, keeping the best
    * position per engine, then sorts the rows by the current sort column.
    */
   private void rebuildRows() {
      if(this.rows != null) {
         this.rows.clear();
      } else {
         this.rows = new ArrayList();
      }

      // With no selected URLs, rows stay empty and rowsValid stays false, so the next model call
      // tries again.
      ArrayList selUrl = this.project.GetSelectedURLs();
      if(selUrl == null) {
         return;
      }

      NamedColor firstUrl;
      // When several URLs are selected, the last one is used; otherwise the first, which is the
      // only one.
      if(selUrl.size() > 1) {
         firstUrl = (NamedColor)this.project.GetSelectedURLs().get(selUrl.size() - 1);
      } else {
         firstUrl = (NamedColor)this.project.GetSelectedURLs().get(0);
      }

      if(this.tableModel == null) {
         try {
            long tex = this.getSelectedDayMillis();
            this.userInterface.getFrame().setCursor(Cursor.getPredefinedCursor(3));
            // The builder gets every engine and query of the project and the day chosen in the
            // combo. Cursor 3 is the wait cursor, and cursor 0 below restores the default one. If
            // the build throws, the error is logged, the default cursor is still restored and
            // tableModel stays null, so the method returns with no rows.
            ReportModelBuilder modBuild = new ReportModelBuilder(this.project, this.reportHost, this.resourceBundle, this.logger, this.project.GetSearchEngineNames(), this.project.GetQueries(), null, tex, false, false, true);
            this.tableModel = modBuild.buildModel();
         } catch (Exception e) {
            this.logger.log(Level.WARNING, e.getMessage(), e);
         } finally {
            this.userInterface.getFrame().setCursor(Cursor.getPredefinedCursor(0));
         }

         if(this.tableModel == null) {
            return;
         }
      }

      // keys records the row keys in first-seen order, which is the order the rows take before
      // sorting.
      ArrayList keys = new ArrayList();
      int rows = this.tableModel.getRowCount();
      this.rowsByKey = new HashMap();

      for(int rowIndex = 0; rowIndex < rows; ++rowIndex) {
         String engKey = (String)this.tableModel.getValueAt(rowIndex, 0);
         String keyPrev = (String)this.tableModel.getValueAt(rowIndex, 1);
         String url = (String)this.tableModel.getValueAt(rowIndex, 2);
         // The full URL is the project's protocol for this URL followed by the URL text; it must
         // begin with the selected name, ignoring case, for the row to count.
         StringBuffer wholeUrl = new StringBuffer(String.valueOf(this.project.GetURLProtocol(url)));
         wholeUrl.append(url);
         if(wholeUrl.toString().toLowerCase().startsWith(firstUrl.getName().toLowerCase())) {
            Object positionO = this.tableModel.getValueAt(rowIndex, 3);
            boolean position = false;
            Integer putVal;
            // Any non-Integer position, such as a text marker from the builder, is stored as -1,
            // which means not found.
            if(positionO.getClass() == (class$java$lang$Integer == null ? (class$java$lang$Integer = class$("java.lang.Integer")) : class$java$lang$Integer)) {
               putVal = (Integer)positionO;
            } else {
               putVal = new Integer(-1);
            }

            // The key is the selected name, a space and the query text, so each query gives
            // exactly one row.
            StringBuffer rowKey = new StringBuffer(String.valueOf(firstUrl.getName()));
            rowKey.append(" ");
            rowKey.append(keyPrev);
            Object found = this.rowsByKey.get(rowKey.toString());
            if(found != null) {
               // keep the best (lowest non-negative) position per engine
               EngineReportPanel.RowEntry existingRow = (EngineReportPanel.RowEntry)found;
               // Example: a stored 5 and a new 3 give 3; a stored -1 and a new 7 give 7; a stored
               // 4 and a new -1 keep 4, since negative values never replace anything.
               Integer thisRecord = (Integer)existingRow.countsByEngine.get(engKey);
               if(thisRecord == null) {
                  existingRow.countsByEngine.put(engKey, putVal);
               } else if(putVal.intValue() >= 0) {
                  if(thisRecord.intValue() < 0) {
                     existingRow.countsByEngine.put(engKey, putVal);
                  } else if(thisRecord.intValue() > putVal.intValue()) {
                     existingRow.countsByEngine.put(engKey, putVal);
                  } else {
                     existingRow.countsByEngine.put(engKey, thisRecord);
                  }
               }
            } else {
               EngineReportPanel.RowEntry newRow = new EngineReportPanel.RowEntry(keyPrev, firstUrl.getName());
               newRow.countsByEngine.put(engKey, putVal);
               this.rowsByKey.put(rowKey.toString(), newRow);
               keys.add(rowKey.toString());
            }
         }
      }

      String key;
      // Each key adds its RowEntry to rows, in the order recorded above.
      for(Iterator iterator = keys.iterator(); iterator.hasNext(); this.rows.add(this.rowsByKey.get(key))) {
         key = (String)iterator.next();
      }

      if(this.rows != null) {
         // Passing the current sortColumn flips sortAscending unless reloadPending is set, in
         // which case the flag is cleared and the direction is kept.
         Collections.sort(this.rows, this.new RowComparator(this.sortColumn));
      }

      this.rowsValid = true;
   }

   /**
    * Returns -1 for the no-update entry or for text that will not parse; otherwise the
    * getJulianDay value of the parsed date, not a count of milliseconds.
    */
   public long getSelectedDayMillis() {
      long dayMillis = -1L;

      try {
         String sdf = (String)this.dayCombo.getSelectedItem();
         // The combo holds either dates formatted with DateFormat's default date instance or the
         // localized no-update text.
         if(sdf.compareTo(LocalizedStrings.format(this.resourceBundle, "cr.noupdate")) != 0) {
            Date date = DateFormat.getDateInstance().parse(sdf);
            dayMillis = (new DayDate(date)).getJulianDay();
         }
      } catch (ParseException e) {
         ;
      }

      return dayMillis;
   }

   public String getSelectedDayText() {
      return (String)this.dayCombo.getSelectedItem();
   }

   private void invalidateRows() {
      this.rowsValid = false;
   }

   public TableModel getTableModel() {
      return this.tableModelImpl;
   }

   /**
    * Resets the view: the columns are rebuilt, sorting returns to the query column, the URL
    * selection is cleared, and the day list is reloaded before the rows are marked stale.
    */
   protected void refresh() {
      this.tableModelImpl.fireTableStructureChanged();
      this.resetSortColumn();
      this.project.SetSelectedURLs(null);
      this.reloadDays();
      this.refreshIfVisible();
   }

   private void resetSortColumn() {
      this.sortColumn = 0;
   }

   public void setReloadPending(boolean val) {
      this.reloadPending = val;
   }

   /**
    * A null list also drops the flat model, so the next rebuild fetches fresh data; with
    * reloadPending set, the sort direction survives the rebuild.
    */
   public void onListChanged(Project p, ArrayList l) {
      this.reloadPending = true;
      if(l == null) {
         this.tableModel = null;
      }

      this.refreshIfVisible();
   }

   public void onProjectPathChanged(Project p, String m) {
      this.projectPath = m;
   }

   public void onQueryChanged(Project p, Query q) {
      this.selectedQuery = q;
   }

   public void clearTableModel() {
      this.tableModel = null;
   }

   protected void reloadDays() {
      this.loadDays();
   }

   /**
    * Does nothing unless the reports tab at index 3 is selected; otherwise the rows are marked
    * stale and a full table change is fired, and the JTable's follow-up calls rebuild them.
    */
   public void refreshIfVisible() {
      if(this.userInterface.GetReports().getSelectedIndex() != 3) {
         return;
      }

      this.invalidateRows();
      this.tableModelImpl.fireTableChanged(new TableModelEvent(this.tableModelImpl));
   }

   /**
    * Lists every day the project has read, one combo item per day, as formatted DayDate values;
    * with no days it adds the localized no-update item.
    */
   private void loadDays() {
      this.daysLoaded = false;
      this.dayCombo.removeAllItems();
      this.project.ReadAllDays();
      ArrayList allDays = this.project.GetAllDays();
      if(allDays == null) {
         this.dayCombo.addItem(LocalizedStrings.format(this.resourceBundle, "cr.noupdate"));
         return;
      }

      Iterator iter = allDays.iterator();

      while(iter.hasNext()) {
         long nextDay = ((Long)iter.next()).longValue();
         this.dayCombo.addItem(DateFormat.getDateInstance().format((new DayDate(nextDay)).toDate()));
      }

      // daysLoaded becomes true only when real days were added, so the no-update item alone never
      // starts a reload.
      if(this.dayCombo.getItemCount() == 0) {
         this.dayCombo.addItem(LocalizedStrings.format(this.resourceBundle, "cr.noupdate"));
      } else {
         this.daysLoaded = true;
      }

   }

   /**
    * Looks up a class by name and reports a missing class as NoClassDefFoundError.
    */
   static Class class$(String className) {
      try {
         return Class.forName(className);
      } catch (ClassNotFoundException e) {
         throw new NoClassDefFoundError(e.getMessage());
      }
   }

   /**
    * Orders Long values largest first: a negative difference gives 1 and a positive one gives -1.
    */
   class DateComparator implements Comparator {
      public int compare(Object o1, Object o2) {
         Long tM1 = (Long)o1;
         Long tM2 = (Long)o2;
         long diff = tM1.longValue() - tM2.longValue();
         return diff < 0L?1:(diff == 0L?0:(diff > 0L?-1:-1));
      }
   }

   /**
    * Orders RowEntry objects by query label for column 0, or by one engine's position for any
    * other column, in the direction held in sortAscending.
    */
   class RowComparator implements Comparator {
      private int sortIndex;

      /**
       * Building a comparator changes shared state: the same column flips the direction, a new
       * column starts ascending, and sortColumn becomes this index either way.
       */
      RowComparator(int p_) {
         this.sortIndex = p_;
         if(!EngineReportPanel.this.reloadPending) {
            if(this.sortIndex == EngineReportPanel.this.sortColumn) {
               EngineReportPanel.this.sortAscending = !EngineReportPanel.this.sortAscending;
            } else {
               EngineReportPanel.this.sortAscending = true;
            }
         } else {
            EngineReportPanel.this.reloadPending = false;
         }

         EngineReportPanel.this.sortColumn = this.sortIndex;
      }

      public int compare(Object o1, Object o2) {
         int result;
         if(EngineReportPanel.this.sortAscending) {
            result = this.compareRows(o1, o2, this.sortIndex);
         } else {
            result = this.compareRows(o2, o1, this.sortIndex);
         }

         return result;
      }

      /**
       * A null entry sorts first; for engine columns, an entry with no position sorts before one
       * that has a position, and two missing positions compare equal.
       */
      public int compareRows(Object o1, Object o2, int indent) {
         EngineReportPanel.RowEntry tM1 = (EngineReportPanel.RowEntry)o1;
         EngineReportPanel.RowEntry tM2 = (EngineReportPanel.RowEntry)o2;
         if(tM1 == tM2) {
            return 0;
         } else if(tM1 == null) {
            return -1;
         } else if(tM2 == null) {
            return 1;
         } else {
            int compared;
            switch(indent) {
            case 0:
               compared = tM1.label.compareTo(tM2.label);
               break;
            default:
               // Engine column n maps to engineNames.get(n - 1), matching getColumnName.
               String eng = (String)EngineReportPanel.this.engineNames.get(indent - 1);
               Integer val1 = (Integer)tM1.countsByEngine.get(eng);
               Integer val2 = (Integer)tM2.countsByEngine.get(eng);
               if(val1 == null) {
                  return val2 != null?-1:0;
               }

               if(val2 == null) {
                  compared = 1;
                  return compared;
               }

               // negative positions (not found) sort after all found ones
               int val10 = val1.intValue() < 0?Integer.MAX_VALUE:val1.intValue();
               int val20 = val2.intValue() < 0?Integer.MAX_VALUE:val2.intValue();
               // After the mapping both values are non-negative, so the subtraction cannot
               // overflow: 3 against not-found gives 3 - Integer.MAX_VALUE, which is negative, so
               // 3 comes first when ascending.
               compared = val10 - val20;
            }

            return compared;
         }
      }
   }

   /**
    * Draws each header cell in the header's colours and font, puts an up icon on the sort column
    * when ascending and a down icon when descending, and shows engine display names.
    */
   static class SortHeaderRenderer extends DefaultTableCellRenderer {
      private final ImageIcon downIcon;
      private final ImageIcon upIcon;
      private final EngineReportPanel owner;

      /**
       * Alignment CENTER centres the header text, and text position LEFT puts the text to the left of the
       * sort icon.
       */
      public SortHeaderRenderer(EngineReportPanel own) {
         this.owner = own;
         this.setHorizontalAlignment(JLabel.CENTER);
         this.setHorizontalTextPosition(JLabel.LEFT);
         // The icons are loaded through the system class loader from the same package path.
         URL url = ClassLoader.getSystemResource("com/evdevel/awebrank/ui/down.gif");
         this.downIcon = new ImageIcon(url);
         url = ClassLoader.getSystemResource("com/evdevel/awebrank/ui/up.gif");
         this.upIcon = new ImageIcon(url);
      }

      public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
         if(table != null) {
            JTableHeader header = table.getTableHeader();
            if(header != null) {
               this.setForeground(header.getForeground());
               this.setBackground(header.getBackground());
               Font headerFont = header.getFont();
               // The view column is converted to a model index before comparing with sortColumn,
               // so the icon follows the column if columns are moved.
               int modelColumn = this.owner.table.convertColumnIndexToModel(column);
               if(modelColumn != this.owner.sortColumn) {
                  this.setIcon(null);
               } else {
                  this.setIcon(this.owner.sortAscending?this.upIcon:this.downIcon);
               }

               this.setFont(headerFont);
            }
         }

         // Every column but the first is named by engine, so its header value is looked up in the
         // search engine manager to get the display name.
         if(column != 0) {
            String engineName = value.toString();
            ISearchEngine engine = this.owner.project.GetSearchEngineManager().GetSearchEngine(engineName);
            if(engine != null) {
               this.setText(engine.GetDisplayName(engineName));
            }
         } else {
            this.setText(value == null?"":value.toString());
         }

         this.setBorder(UIManager.getBorder("TableHeader.cellBorder"));
         return this;
      }
   }

   /**
    * Sets the header tooltip to the engine display name of the column under the pointer; the query
    * column gets none.
    */
   static class HeaderTooltipListener extends MouseMotionAdapter {
      private TableColumn lastColumn;
      private final EngineReportPanel owner;

      HeaderTooltipListener(EngineReportPanel e) {
         this.owner = e;
      }

      public void mouseMoved(MouseEvent e) {
         int column = -1;
         TableColumn currentColumn = null;
         JTableHeader header = (JTableHeader)e.getSource();
         TableColumnModel columnModel = header.getTable().getColumnModel();
         column = columnModel.getColumnIndexAtX(e.getX());
         if(column >= 0) {
            currentColumn = columnModel.getColumn(column);
         }

         // The tooltip is only set again when the pointer moves into another column, or past the
         // last column, which gives -1 and clears it.
         if(currentColumn != this.lastColumn) {
            if(currentColumn == null) {
               header.setToolTipText(null);
               this.lastColumn = currentColumn;
               return;
            }

            String val = currentColumn.getIdentifier().toString();
            // The identifier is the header value, so the query column is recognised by its
            // localized name.
            if(val.compareTo(LocalizedStrings.format(this.owner.resourceBundle, "ts.query")) != 0) {
               ISearchEngine engine = this.owner.project.GetSearchEngineManager().GetSearchEngine(val);
               header.setToolTipText(engine.GetDisplayName(val));
            } else {
               header.setToolTipText(null);
            }

            this.lastColumn = currentColumn;
         }

      }
   }

   /**
    * Sorts by the clicked column; clicking the current sort column again reverses the order
    * through RowComparator's constructor.
    */
   static class HeaderClickListener extends MouseAdapter {
      private final EngineReportPanel owner;

      HeaderClickListener(EngineReportPanel e) {
         this.owner = e;
      }

      public void mouseClicked(MouseEvent e) {
         int originalIndex = 0;
         originalIndex = this.owner.table.getColumnModel().getColumnIndexAtX(e.getX());
         int dataIndex = this.owner.table.convertColumnIndexToModel(originalIndex);
         // A click beyond the last column gives index -1 and is ignored.
         if(e.getClickCount() < 1 || dataIndex == -1) {
            return;
         }

         if(this.owner.rows == null) {
            return;
         }

         this.owner.table.getTableHeader().repaint();
         // The rows are sorted in place and rowsValid is left alone, so the change event redraws
         // the sorted list without rebuilding it.
         Collections.sort(this.owner.rows, this.owner.new RowComparator(dataIndex));
         this.owner.tableModelImpl.fireTableChanged(new TableModelEvent(this.owner.tableModelImpl));
      }
   }

   /**
    * Exposes the rows as one query column plus one column per engine, in engineNames order.
    */
   static class ReportTableModel extends AbstractTableModel {
      private final EngineReportPanel owner;

      ReportTableModel(EngineReportPanel e) {
         this.owner = e;
      }

      public int getColumnCount() {
         return EngineReportPanel.columnKeys.length + this.owner.engineNames.size();
      }

      /**
       * Asking for the row count is what triggers a lazy rebuild after invalidateRows.
       */
      public int getRowCount() {
         if(!this.owner.rowsValid) {
            this.owner.rebuildRows();
         }

         return this.owner.rows == null?0:this.owner.rows.size();
      }

      public String getColumnName(int column) {
         return column < 1?LocalizedStrings.format(this.owner.resourceBundle, EngineReportPanel.columnKeys[column]):(String)this.owner.engineNames.get(column - 1);
      }

      /**
       * The query column is String; every engine column reports Integer.
       */
      public Class getColumnClass(int column) {
         return column < 1?EngineReportPanel.columnClasses[column]:(EngineReportPanel.class$java$lang$Integer == null?(EngineReportPanel.class$java$lang$Integer = EngineReportPanel.class$("java.lang.Integer")):EngineReportPanel.class$java$lang$Integer);
      }

      /**
       * Column 0 gives the query label; other columns give the engine's Integer position, or the
       * localized not-found text when there is no position or it is negative.
       */
      public Object getValueAt(int row, int column) {
         if(!this.owner.rowsValid) {
            this.owner.rebuildRows();
         }

         if(this.owner.rows == null) {
            return null;
         }

         EngineReportPanel.RowEntry rowE = (EngineReportPanel.RowEntry)this.owner.rows.get(row);
         String engCode;
         Integer count;
         switch(column) {
         default:
            engCode = (String)this.owner.engineNames.get(column - 1);
            count = (Integer)rowE.countsByEngine.get(engCode);
            return count != null?(count.intValue() < 0?LocalizedStrings.format(this.owner.resourceBundle, "cr.nf"):count):LocalizedStrings.format(this.owner.resourceBundle, "cr.nf");
         case 0:
            return rowE.label;
         }
      }
   }

   /**
    * Renders engine column cells with their text centred.
    */
   static class CenteredRenderer extends DefaultTableCellRenderer {
      private final EngineReportPanel owner;

      public CenteredRenderer(EngineReportPanel e) {
         this.owner = e;
         this.setHorizontalAlignment(JLabel.CENTER);
      }
   }

   /**
    * One table row: label is the query text, key is the selected URL name, and countsByEngine maps
    * an engine key to the best Integer position found, -1 meaning not found.
    */
   class RowEntry {
      public String label;
      public String key;
      public HashMap countsByEngine = null;

      public RowEntry(String lbl, String key) {
         this.label = lbl;
         this.key = key;
         this.countsByEngine = new HashMap();
      }
   }
}
