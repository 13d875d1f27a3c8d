/*
 * Builds and shows the overview rank report. Row and column entries are loaded from the project
 * database for input mode 0, 1 or 2, rank data is fetched for the selected and compare dates, and
 * ReportUtils turns both into InputSet rows. The rows appear either in a flat fixed-column table
 * or, when categories are shown, in a category tree table, with a net gain/loss table below that
 * follows the horizontal scroll position. showResults chooses between a full rebuild, a rebuild
 * without fetching rank data, or no work, based on the pending change event and the filter,
 * selection and search state remembered from the last pass. Sort state and column widths persist
 * in project preferences keyed by the search-engine flag and the input index. buildMainPanel must
 * run before any refresh, because refreshRows and the width methods use the tables and the
 * gain/loss table it creates.
 */
package com.evdevel.awebrank.ui.reports.overview;

import com.evdevel.AbstractApplication;
import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.db.AlexaRank;
import com.evdevel.awebrank.db.CompetitionResultSet;
import com.evdevel.awebrank.db.DomainPage;
import com.evdevel.awebrank.db.GoogleRank;
import com.evdevel.awebrank.db.MozRank;
import com.evdevel.awebrank.db.OverviewRankData;
import com.evdevel.awebrank.db.PageRank;
import com.evdevel.awebrank.db.RankData;
import com.evdevel.awebrank.db.SEResultSet;
import com.evdevel.awebrank.events.DatabaseChangeInfo;
import com.evdevel.awebrank.filters.Filter;
import com.evdevel.awebrank.prefs.ReportPreferencesPanel;
import com.evdevel.awebrank.project.CategoryManager;
import com.evdevel.awebrank.project.Project;
import com.evdevel.awebrank.project.ProjectStorage;
import com.evdevel.awebrank.project.QueryCategory;
import com.evdevel.awebrank.reports.OverviewRankComparator;
import com.evdevel.awebrank.reports.ReportUtils;
import com.evdevel.awebrank.searchengine.Query;
import com.evdevel.awebrank.ui.ColumnSpec;
import com.evdevel.awebrank.ui.UserInterface;
import com.evdevel.awebrank.ui.reports.ChangePanel;
import com.evdevel.awebrank.ui.reports.DateRangePanel;
import com.evdevel.awebrank.ui.reports.currentrank.CurrentRankOutputPanel;
import com.evdevel.awebrank.ui.reports.currentrank.ExtendedJTreeTable;
import com.evdevel.awebrank.ui.reports.inputpanels.KeywordInputPanel;
import com.evdevel.awebrank.ui.reports.inputpanels.SEInputPanel;
import com.evdevel.awebrank.ui.reports.inputpanels.SearchEngineComparator;
import com.evdevel.awebrank.ui.reports.inputpanels.SpecialItemType;
import com.evdevel.awebrank.ui.reports.inputpanels.URLInputPanel;
import com.evdevel.awebrank.ui.reports.overview.rows.DomainRow;
import com.evdevel.awebrank.ui.reports.overview.rows.InputSet;
import com.evdevel.awebrank.ui.reports.overview.rows.QueryRow;
import com.evdevel.awebrank.ui.reports.overview.rows.RowComparator;
import com.evdevel.awebrank.ui.reports.overview.rows.RowSource;
import com.evdevel.awebrank.ui.reports.overview.rows.ValueRow;
import com.evdevel.data.InputValues;
import com.evdevel.data.TypedValues;
import com.evdevel.db.DatabaseAccess;
import com.evdevel.event.ReportInputChangedListener;
import com.evdevel.project.ProjectBase;
import com.evdevel.project.ProjectDataAccess;
import com.evdevel.resultset.AbstractResultSet;
import com.evdevel.ui.AbstractFixedColumnsTable;
import com.evdevel.ui.AbstractSettingsPanel;
import com.evdevel.ui.ColumnResizeMenu;
import com.evdevel.ui.CompletableOutputPanel;
import com.evdevel.ui.CustomScrollPane;
import com.evdevel.ui.FixedColumnsTable;
import com.evdevel.ui.FixedColumnsTreeTable;
import com.evdevel.ui.treetable.HeaderEvent;
import com.evdevel.ui.treetable.HeaderClickListener;
import com.evdevel.ui.util.SquareSwatchUtil;
import com.evdevel.util.JulianDay;
import com.evdevel.util.LocalizedStrings;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.MouseMotionListener;
import java.net.URL;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.Vector;
import java.util.logging.Level;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.tree.TreePath;

public class OverviewReportOutputPanel extends CompletableOutputPanel {

    /**
     * Renders rank cells as a position half and a change half. It handles three cases:
     * OverviewRankData values, PageRank values from the extra columns, and null or placeholder
     * cells. A compare-date Julian day other than -1 switches it to the display with a change
     * column; with -1 the change half stays empty and a single no-comparison image may replace the
     * position.
     */
    class NumberRenderer extends PositionAndChangePanel implements TableCellRenderer {
        private final String kNotFoundStr = LocalizedStrings.getString(bundle, "cr.no");
        private final String kNotFoundToolTip =
                LocalizedStrings.getString(bundle,"data.not.found");
        private final String kDroppedTip =
                LocalizedStrings.getString(bundle,"current.filter.dropped");


        public NumberRenderer() {
        }


        public Component getTableCellRendererComponent(JTable table, Object value,
                                                       boolean isSelected, boolean hasFocus, int row, int column) {
            // A value of any other type gets only the row colors, and this returns null instead of
            // the panel.
            if (value != null && value != OverviewTreeTableModel.PLACEHOLDER_VALUE
                    && !(value instanceof OverviewRankData) && !(value instanceof PageRank)) {
                SetColor(row, isSelected, table);
                return null;
            }

            // The placeholder marks a cell with no content, such as a category row in the tree
            // model, and blanks every label. A plain null instead means no data was found for the
            // cell.
            if (value == null || value == OverviewTreeTableModel.PLACEHOLDER_VALUE) {
                if (value == OverviewTreeTableModel.PLACEHOLDER_VALUE) {
                    SetPosition("");
                    SetChange(null, "");
                    setToolTipText("");
                } else {
                    // With a compare date set, a missing value shows the not-updated icon and
                    // tooltip. Without one, the no-comparison image for a null row change type
                    // takes the place of the position text.
                    if (reportSource.getCompareDate().getJulianDay().GetJulianDay() != -1) {
                        setToolTipText(LocalizedStrings.getString(Application.getResourceBundle(), "not.updated"));
                        SetPosition("");
                        SetChange(ReportUtils.notUpdatedIcon, "");
                    } else {
                        SetChange(null, "");
                        SetNoComparisonImage(
                                OverviewRankReport.getChangeIcon(
                                        OverviewRankReport.getRowChangeType(null)));
                    }
                }
            } else {
                if (value instanceof PageRank) {
                    PageRank rankData = (PageRank) value;
                    SetPageRankCells(rankData);
                } else {
                    OverviewRankData valueObject = (OverviewRankData) value;
                    // Positions are stored zero-based and any negative value means the item was
                    // not found. A stored 0 is displayed as "1", and a stored 9 as "10".
                    int valueNumber = valueObject.GetPosition();
                    if (valueNumber < 0) {
                        // A missing current position with a known previous one means the item
                        // dropped out. setToolTip puts that tip on the inner labels and panels as
                        // well, while the not-found tip is set on the outer panel alone.
                        if (valueObject.GetPrevPosition() >= 0) {
                            setToolTip(kDroppedTip);
                        } else {
                            setToolTipText(kNotFoundToolTip);
                        }
                        // In comparison mode the position text stays empty, so the change half
                        // carries the meaning. Otherwise the localized "no" string is shown.
                        if (reportSource.getCompareDate().getJulianDay().GetJulianDay() != -1)
                            SetPosition("");
                        else
                            SetPosition(kNotFoundStr);
                    } else {
                        setToolTipText(LocalizedStrings.getString(bundle, "show.position") + " (" + LocalizedStrings.getString(bundle, "double.click") + ")");
                        SetPosition(Integer.toString(valueNumber + 1));
                    }

                    // The change icon comes from the row's change type and the text from the data
                    // object, so both halves describe the same comparison.
                    if (reportSource.getCompareDate().getJulianDay().GetJulianDay() != -1) {
                        SetChange(
                                OverviewRankReport.getChangeIcon(
                                        OverviewRankReport.getRowChangeType(valueObject)),
                                valueObject.GetChangeText());
                    } else {
                        SetChange(null, "");
                        // Without a compare date, only a position of exactly -1 gets the
                        // no-comparison image. Other negative positions keep the not-found text
                        // set above.
                        if (valueObject.GetPosition() == -1)
                            SetNoComparisonImage(
                                    OverviewRankReport.getChangeIcon(
                                            OverviewRankReport.getRowChangeType(valueObject)));
                    }
                }
            }
            SetColor(row, isSelected, table);


            return this;
        }

        /**
         * Unselected cells take their text color from the row source in column 0 of the flat table
         * model, unless ShowSquare is on, which forces black. The background is white, with odd
         * rows switched to the alternate color when that preference is on. Selected cells use the
         * table's selection colors.
         */
        private void SetColor(int row, boolean isSelected, JTable table) {
            if (!isSelected) {
                setTextColor(AbstractApplication.ShowSquare() ? Color.black :
                        ReportUtils.getItemColor((RowSource) tableModel.getValueAt(
                                row, 0)));

                setBackgroundColor(Color.WHITE);

                if (ReportPreferencesPanel.isUseAlternateColor()) {
                    SetBackgroundColor(row % 2 == 0 ? ReportPreferencesPanel.whiteColor : ReportPreferencesPanel.getAlternateColor());
                }
            } else {
                setTextColor(table.getSelectionForeground());
                setBackgroundColor(table.getSelectionBackground());
            }
        }
    }


    /**
     * Ignores selection events that are still adjusting and ones that leave no row selected. A
     * settled selection is handed to openSelectedEntry, which syncs the matching input panel.
     */
    class SelectionListener implements ListSelectionListener {
        public SelectionListener() {
        }

        public void valueChanged(ListSelectionEvent event) {
            if (event.getValueIsAdjusting()) {
                return;
            }
            int row = activeTable.getSelectedRow();
            if (row < 0) {
                return;
            }
            openSelectedEntry(row);
        }

    }

    /**
     * Renders the RowSource cells of the fixed columns as item text in the item's color, with a
     * color square added through SquareSwatchUtil. Placeholder and null cells render blank, with
     * only the selection or row colors applied.
     */
    static class OverviewInputRenderer extends DefaultTableCellRenderer {
        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            if (value == null || value == OverviewTreeTableModel.PLACEHOLDER_VALUE) {
                SetColor(isSelected, Color.BLACK, table.getSelectionForeground(),
                        table.getSelectionBackground(), row);
                this.setText(null);
                return this;
            }

            // Column 0 gets a left inset border. The renderer instance is shared, so the border
            // set here also stays on later cells of other columns.
            if (column == 0) {
                setBorder(UserInterface.LEFT_INSET_BORDER);
            }

            if (table.getRowCount() < 0) {
                return this;
            }
            // The value is cast to RowSource here. The default-renderer mapping sends only
            // RowSource columns to this renderer.
            Color textColor = ReportUtils.getItemColor((RowSource) value);

            String text;
            RowSource asRow = (RowSource)value;
            // kind 2 rows hold a domain page
            if (asRow.getKind() == 2) {
                DomainPage page = (DomainPage)asRow.getSource();
                text = page.toDisplayURL();
            } else {
                text = ReportUtils.getItemDisplayText((RowSource) value,
                        true);
            }

            this.setText(text);

            SetColor(isSelected, textColor, table.getSelectionForeground(),
                    table.getSelectionBackground(), row);

            // The decorated component, rather than this label, is returned. The column index is
            // passed for both of the helper's column arguments.
            return SquareSwatchUtil.decorateWithSquare(this, isSelected, column, column,
                    textColor, false);
        }

        /**
         * Selected rows take the table's selection colors. Other rows keep the item color as text
         * and take the row background from ReportUtils.getRowColor.
         */
        private void SetColor(boolean isSelected, Color fg, Color sFg,
                              Color sBg, int row) {
            if (isSelected) {
                setForeground(sFg);
                setBackground(sBg);
            } else {
                setForeground(fg);
                setBackground(ReportUtils.getRowColor(row));
            }
        }
    }


    /**
     * Shared cell panel for the rank renderers: a one-row, two-cell grid whose left half holds a
     * right-aligned position label and whose right half holds a left-aligned change label. The
     * small insets keep the two values apart in the middle of the cell.
     */
    public static class PositionAndChangePanel extends JPanel {
        private JLabel mPostitionLabel;
        private JLabel mChangeLabel;
        private JPanel mPositionPanel;
        private JPanel mChangesPanel;

        public PositionAndChangePanel() {
            setLayout(new GridLayout(1, 2));

            mPositionPanel = new JPanel(new GridBagLayout());
            mChangesPanel = new JPanel(new GridBagLayout());

            add(mPositionPanel);
            add(mChangesPanel);

            // One GridBagConstraints object is reused. Only the anchor and insets change between
            // the two labels, so both keep weightx 1 and fill their half horizontally.
            GridBagConstraints lbc = new GridBagConstraints();
            mPostitionLabel = new JLabel();
            lbc.anchor = GridBagConstraints.EAST;
            lbc.gridwidth = 1;
            lbc.weightx = 1;
            lbc.insets = new Insets(1, 0, 0, 2);
            mPositionPanel.add(mPostitionLabel, lbc);
            mChangeLabel = new JLabel();
            lbc.anchor = GridBagConstraints.WEST;
            lbc.insets = new Insets(0, 2, 0, 0);
            mChangesPanel.add(mChangeLabel, lbc);

            // Every layer is made opaque and given the same background. Otherwise the selection or
            // alternate row color would show only behind some parts of the cell.
            setBackgroundColor(Color.WHITE);
            mPostitionLabel.setOpaque(true);
            mChangeLabel.setOpaque(true);
            setOpaque(true);
            mPositionPanel.setOpaque(true);
            mChangesPanel.setOpaque(true);
        }

        /**
         * Replaces the position text with an icon. SetPosition clears the icon again, so renderers
         * that reuse this panel reset it on the next cell.
         */
        public void SetNoComparisonImage(ImageIcon image) {
            mPostitionLabel.setText("");
            mPostitionLabel.setIcon(image);
        }

        /**
         * Tooltips are looked up on the component under the mouse. Setting the same text on all
         * five components keeps the tip visible wherever the pointer rests inside the cell.
         */
        public void setToolTip(String text) {
            mPostitionLabel.setToolTipText(text);
            mChangeLabel.setToolTipText(text);
            mPositionPanel.setToolTipText(text);
            mChangesPanel.setToolTipText(text);
            super.setToolTipText(text);
        }

        public void SetPosition(String text) {
            SetPosition(text, false);
        }

        /**
         * Clearing the icon keeps a no-comparison image from lingering on the shared renderer
         * after it is reused for a cell with a real position.
         */
        public void SetPosition(String text, boolean isBold) {
            mPostitionLabel.setText(text);
            mPostitionLabel.setIcon(null);

            if (isBold)
                mPostitionLabel.setFont(ChangePanel.kBoldFont);
            else
                mPostitionLabel.setFont(ChangePanel.kPlainFont);
        }

        public void SetPositionFont(Font font) {
            mPostitionLabel.setFont(font);
        }

        public void SetChange(ImageIcon image, String text) {
            SetChange(image, text, false);
        }

        /**
         * The bold flag applies to both labels, so calling SetChange after SetPosition decides the
         * final position font as well. For example, SetPosition("3", true) followed by
         * SetChange(icon, "+1", false) leaves both labels plain.
         */
        public void SetChange(ImageIcon image, String text, boolean isBold) {
            mChangeLabel.setIcon(image);

            mChangeLabel.setText(text);
            if (isBold) {
                mPostitionLabel.setFont(ChangePanel.kBoldFont);
                mChangeLabel.setFont(ChangePanel.kBoldFont);
            } else {
                mPostitionLabel.setFont(ChangePanel.kPlainFont);
                mChangeLabel.setFont(ChangePanel.kPlainFont);
            }
        }

        public void setBackgroundColor(Color color) {
            mPostitionLabel.setBackground(color);
            mChangeLabel.setBackground(color);
            setBackground(color);

            mPositionPanel.setBackground(color);
            mChangesPanel.setBackground(color);
        }

        public void setTextColor(Color color) {
            mPostitionLabel.setForeground(color);
            mChangeLabel.setForeground(color);
            setForeground(color);

            mPositionPanel.setForeground(color);
            mChangesPanel.setForeground(color);
        }

        public void SetBackgroundColor(Color color) {
            mPostitionLabel.setBackground(color);
            mChangeLabel.setBackground(color);
            setBackground(color);

            mPositionPanel.setBackground(color);
            mChangesPanel.setBackground(color);
        }

        /**
         * Fills the cell from one of the three PageRank subtypes. Each branch uses the same
         * layout: position or "-", an optional last-change-date tooltip, and a change icon with
         * text when a previous value exists.
         */
        public void SetPageRankCells(PageRank rankData) {
            SetPageRankCells(rankData, false);
        }

        /**
         * A null rank returns without touching the labels. The tooltip is cleared first, so only a
         * positive change date sets a new one.
         */
        public void SetPageRankCells(PageRank rankData, boolean isBold) {
            if (rankData == null) {
                return;
            }

            setToolTipText(null);

            // The integer subtypes show the raw value. A negative current value is shown as "-"
            // with an empty change half.
            if (rankData instanceof GoogleRank) {
                GoogleRank gRankData = (GoogleRank) rankData;
                int position = gRankData.GetPageRank();
                int prevPosition = gRankData.GetPrevPageRank();
                int changeDate = gRankData.GetPrevPageRankDate();
                if (position < 0) {
                    SetPosition("-", isBold);
                    SetChange(null, "", isBold);
                } else {
                    SetPosition(Integer.toString(position), isBold);
                    // Change dates are Julian day numbers. Any value above 0 is converted to a
                    // Gregorian date and formatted with the application's date formatter for the
                    // tooltip.
                    if (changeDate > 0) {
                        String date = Application.GetDateFormatter().
                                format(new JulianDay(changeDate).GetGregorianDate());
                        setToolTipText(LocalizedStrings.getString(Application.getResourceBundle(), "last.change.date") + " " + date);
                    }
                    // A previous value below 0 means there is nothing to compare, so the change
                    // half is cleared instead of showing an icon.
                    if (prevPosition >= 0) {
                        SetChange(OverviewRankReport.getChangeIcon(
                                ReportUtils.getRankChangeCode(gRankData)),
                                RankData.GetChangeText(position, prevPosition), isBold);
                    } else
                        SetChange(null, "", isBold);
                }
            } else if (rankData instanceof AlexaRank) {
                AlexaRank aRankData = (AlexaRank) rankData;
                int position = aRankData.GetPageRank();
                int prevPosition = aRankData.GetPrevPageRank();
                int changeDate = aRankData.GetPrevPageRankDate();
                if (position < 0) {
                    SetPosition("-", isBold);
                    SetChange(null, "", isBold);
                } else {
                    SetPosition(Integer.toString(position), isBold);
                    if (changeDate > 0) {
                        String date = Application.GetDateFormatter().
                                format(new JulianDay(changeDate).GetGregorianDate());
                        setToolTipText(LocalizedStrings.getString(Application.getResourceBundle(), "last.change.date") + " " + date);
                    }
                    if (prevPosition >= 0) {
                        SetChange(OverviewRankReport.getChangeIcon(
                                ReportUtils.getRankChangeCode(aRankData)),
                                RankData.GetChangeText(position, prevPosition), isBold);
                    } else
                        SetChange(null, "", isBold);
                }
            } else if (rankData instanceof MozRank) {
                MozRank mRankData = (MozRank) rankData;
                // This subtype carries float values. The position is formatted with
                // ReportUtils.twoDecimalFormat, and GetChangeText receives the float pair.
                float position = mRankData.GetPageRank();
                float prevPosition = mRankData.GetPrevPageRank();
                int changeDate = mRankData.GetPrevPageRankDate();
                if (position < 0) {
                    SetPosition("-", isBold);
                    SetChange(null, "", isBold);
                } else {
                    SetPosition(ReportUtils.twoDecimalFormat.format(position), isBold);
                    if (changeDate > 0) {
                        String date = Application.GetDateFormatter().
                                format(new JulianDay(changeDate).GetGregorianDate());
                        setToolTipText(LocalizedStrings.getString(Application.getResourceBundle(), "last.change.date") + " " + date);
                    }
                    if (prevPosition >= 0) {
                        SetChange(OverviewRankReport.getChangeIcon(
                                ReportUtils.getRankChangeCode(mRankData)),
                                RankData.GetChangeText(position, prevPosition), isBold);
                    } else
                        SetChange(null, "", isBold);
                }
            }
        }

    }


    /**
     * Preference key prefixes. The stored keys append the search-engine flag and often the input
     * index. For example, columnKey for a search-engine panel in mode 0 becomes
     * "Overview.columntrue0", and with restKey inserted it becomes "Overview.columntruerest0".
     */
    private static final ResourceBundle bundle = Application.getResourceBundle();

    public static final String columnKey = "Overview.column";
    public static final String secondColumnKey = "second.Overview.column";
    public static final String sortColumnKey = "Overview.sortcolumn";
    public static final String sortByChangeKey = "Overview.sortbychange";
    public static final String sortOrderKey = "Overview.sortorder";
    public static final String sortingColumnKey = "Overview.kSortingColumnString";

    private static final String queryTitle =
            bundle.getString("query.title");

    private static final String seTitle =
            bundle.getString("se.title");
    private static final String crUrl =
            bundle.getString("cr.url");


    public final static String restKey = "rest";

    /**
     * The settings panel passed to the constructor, cast to the report type. It supplies the input
     * index, the active view and the pending change events.
     */
    private OverviewRankReport overviewModel;
    /**
     * When set, the next refreshRows repaints the table header and clears the flag.
     * ensureSortState sets it after resetting an out-of-range sort column.
     */
    private boolean needsReset = true;
    /**
     * Supplies the selected and compare dates and the current filter input values. The panel
     * registers itself as this source's listener.
     */
    private DateRangePanel reportSource;
    private boolean isSearchEngine;
    /**
     * Points to either the flat table or the tree table. updateActiveView swaps it, and every
     * click, popup and width operation goes through it.
     */
    private AbstractFixedColumnsTable activeTable;
    private FixedColumnsTable table;
    private ExtendedJTreeTable treeTableView;
    private FixedColumnsTreeTable treeTable;
    /**
     * Stays true until restoreColumnWidths first runs. saveColumnWidths does nothing before then,
     * so default widths are not written over stored ones.
     */
    private boolean widthsUnset = true;


    /**
     * Last rank selection of the view, used to detect selection changes.
     */
    private int lastSelectedPosition = -1;
    /**
     * The isOutputReady value seen at the last refresh. Comparing against it detects the report
     * output being switched on or off.
     */
    private boolean lastRankSwitch;
    private String lastSearchString;
    private QueryCategory lastCategory;
    private JPanel mainPanel;

    private OverviewNetGainLossTable netGainLossTable;


    /**
     * The filter input values at the last rebuild. refreshIfChanged compares the current values
     * against it to see whether the filter changed.
     */
    private InputValues lastFilterKey = null;
    /**
     * The input index the columns were last laid out for. Its start value of -1 makes the first
     * refresh count as a view change.
     */
    private int lastRank = -1;
    /**
     * The map returned by GetOverviewDatabaseRankData. fetchRankData replaces it, and refreshRows
     * consumes it when building rows.
     */
    private HashMap rankData;
    /**
     * The input items from buildInputItems, refreshed on each showResults call. fetchRankData also
     * synchronizes on this list.
     */
    private AbstractList pageIds;

    private int lastRowCount = -1;
    private TypedValues lastDataKey = null;


    /**
     * Gives inner classes a reference to the panel, where this would mean the inner instance.
     */
    private OverviewReportOutputPanel self() {
        return this;
    }


    /**
     * Rows of the overview, rebuilt on data load.
     */
    private Vector rows;

    /**
     * Maps each category to its list of rows for the tree model. It is regrouped from rows on
     * every refresh and sorted in place by header clicks.
     */
    private HashMap groupedRows;

    private OverviewReportTableModel tableModel;
    private OverviewTreeTableModel treeModel;
    /**
     * Holds two entry lists. The first supplies the data columns and their headers, so its size
     * drives the column counts. The second is passed alongside it into rank fetching and row
     * building.
     */
    private OverviewEntryStore rowStore = new OverviewEntryStore();

    private NumberRenderer numberRenderer;
    private OverviewInputRenderer inputRenderer;
    private CustomScrollPane scrollPane;
    private CustomScrollPane treeScrollPane;
    /**
     * The comparator that orders rows. It is null until ensureSortState creates it from
     * preferences, and activateView drops it on one kind of change event so it is rebuilt.
     */
    private OverviewRankComparator sortState;
    private int lastColumnCount;
    private int lastFixedCount;
    private int lastViewId;
    private com.evdevel.awebrank.db.DomainRow resultSet;
    /**
     * Set by updateChangeFlag for certain change events, then read and cleared by hasViewChanged.
     * Each such event forces one auto-resize pass.
     */
    private boolean resizeFlag;
    private OverviewReportSEView seView;
    private ColumnWidthResizer columnWidthResizer;
    private static final String resizeModeKey = "OverviewColumnWidthResizeMode";

    /**
     * Header sort arrows. They are loaded once by the first HeaderRenderer and shared by all
     * instances.
     */
    private static ImageIcon downIcon;
    private static ImageIcon upIcon;

    /**
     * Number of columns above which horizontal scrolling is enabled.
     */
    private static final int wideColumnThreshold = 8;

    /**
     * Create an output panel for the rank report
     */
    public OverviewReportOutputPanel(AbstractSettingsPanel settings,
                                     DateRangePanel source, boolean isSearchEngine,
                                     OverviewReportSEView overviewReportSEView) {
        // The settings must be an OverviewRankReport, because the cast here fails otherwise.
        super(settings);
        this.overviewModel = (OverviewRankReport) settings;
        reportSource = source;
        // Registering here makes date and filter changes from the source reach this panel.
        reportSource.addListener((ReportInputChangedListener) this);
        this.isSearchEngine = isSearchEngine;
        // The -1 starting values differ from any real project ID or count, so the first
        // hasViewChanged call reports a change and sets up the columns.
        lastViewId = -1;
        lastColumnCount = -1;
        lastFixedCount = -1;
        resizeFlag = false;
        columnWidthResizer = new ColumnWidthResizer();
        seView = overviewReportSEView;
        // This Vector is the one the flat table model is built on. Later refreshes clear and
        // refill it in place instead of replacing it.
        rows = new Vector();
    }

    /**
     * A pending CHANGE_TYPE_13 event for the active view drops the sort state, so the next
     * ensureSortState rebuilds it from stored preferences. The panel then registers itself as an
     * action on the report model.
     */
    public void activateView() {
        DatabaseChangeInfo event = overviewModel.getEventForView(overviewModel.getActiveView());
        if(event != null && event.hasChangeType(DatabaseChangeInfo.CHANGE_TYPE_13)){
            sortState = null;
        }
        overviewModel.addAction(this);
    }

    public boolean hasExtraColumns() {
        return seView.isExtraEnabled();
    }

    /**
     * Runs ensureSortState inside a project read task, passing the task itself as the database
     * access. The resulting comparator is then applied through refreshTable on the calling thread.
     */
    public void loadColumnsState() {
        class NotifyColumnsReader extends ProjectDataAccess {
            private OverviewRankComparator result = null;

            @Override
            public void execute() throws SQLite.Exception {
                result = ensureSortState(this);
            }

            public OverviewRankComparator getResult() {
                return result;
            }

            @Override
            public String getTitle() {
                return "OverviewReportOutputPanel." +
                        "NotifyColumnsReader";
            }
        }

        // readDatabases runs the task. The result is read afterwards, so it stays null if execute
        // was not called.
        NotifyColumnsReader task = new NotifyColumnsReader();
        getInput().getProject().readDatabases(task);
        OverviewRankComparator comparator = task.getResult();
        // ensureSortState gives null while there are no columns to sort by.
        if (comparator != null)
            comparator.setReportView(seView);
        refreshTable(comparator);

    }

    @Override
    public void beforeQuery() {
    }

    public boolean isSearchEngine() {
        return isSearchEngine;
    }

    /**
     * The tree adapter is returned only while the tree table is the active one. Otherwise the flat
     * model is used, even before buildMainPanel has created the tree table.
     */
    public OverviewTableData getActiveModel() {
        if(treeTable != null && activeTable == treeTable){
            return (OverviewReportTreeTableModelAdapter) treeTable.getTableModel() ;
        }
        return tableModel;
    }

    public AbstractFixedColumnsTable getActiveTable() {
        return activeTable;
    }

    /**
     * The listener goes on both tables, so syncing works whichever table is shown. It needs
     * buildMainPanel to have run first.
     */
    public void addHeaderResizeListener(OverviewNetGainLossTable.MouseReleaseSyncListener listener) {
        table.AddHeaderResizeListener(listener);
        treeTable.AddHeaderResizeListener(listener);
    }

    @Override
    public String getQuery() {
        return "";
    }

    @Override
    public String getLogName() {
        if (isSearchEngine)
            return "OverviewSEReportOutputPanel";
        else
            return "OverviewQueryReportOutputPanel";
    }

    @Override
    public AbstractResultSet getResultSet() {
        return null;
    }


    /**
     * The snapshot bundles the current rows, input items, result set, and copies of both entry
     * lists. Its loaded flag is set to the search-engine flag.
     */
    public Object createReportData() {
        OverviewSnapshot snapshot = new OverviewSnapshot(rows, overviewModel.buildInputItems(), resultSet, rowStore.copyFirstEntries(), rowStore.copySecondEntries());
        snapshot.setLoaded(isSearchEngine);
        return snapshot;
    }

    /**
     * Chooses how much work to do. The first call after the panel becomes incomplete records
     * baselines and does a full rebuild. After that, no pending event means refreshIfChanged
     * decides. A reload event rebuilds with fresh rank data, and a refresh event rebuilds from the
     * data already fetched. The handled event is then cleared.
     */
    @Override
    public synchronized void showResults() {

        // The filter combo and view state are reset on every call, before any decision about
        // rebuilding.
        seView.getFilterCombo().InitFilters(seView.hasEndDate(), this);
        seView.resetState();

        // Both days are read once and passed down, so the fetch and any later refresh use the same
        // range.
        final int fromJulian = reportSource.getSelectedDate().getJulianDay().GetJulianDay();
        final int toJulian = reportSource.getCompareDate().getJulianDay().GetJulianDay();

        pageIds = overviewModel.buildInputItems();

        // In input mode 2 the view is reset to its defaults on every showResults call.
        if (overviewModel.getInputIndex() == 2) {
            seView.resetDefaults();
        }
        // The filter ID, output-ready flag and filter text recorded here are the baselines that
        // refreshIfChanged compares against later.
        if (!isCompleted()) {
            seView.prepareRankView();
            OverviewReportSEView view = (OverviewReportSEView) overviewModel.getActiveView();
            lastSelectedPosition = view.getSelectedFilterId();
            lastRankSwitch = overviewModel.isOutputReady();
            lastSearchString = view.getFilterText();

            rebuildRows(fromJulian, toJulian, true, this);
            markCompleted();
            return;
        }

        DatabaseChangeInfo event = overviewModel.getEventForView(overviewModel.getActiveView());
        if (event == null) {
            refreshIfChanged(fromJulian, toJulian);
            return;
        }

        // isRefreshAction is reached only when the reload check fails. Its side effect on
        // resizeFlag therefore happens only for events that are not reloads. An event with
        // CHANGE_TYPE_12 matches both checks and is handled as a reload.
        if(isReloadAction(event)) {
            rebuildRows(fromJulian, toJulian, true, this);
        } else if(isRefreshAction(event)){
            rebuildRows(fromJulian, toJulian, false, this);
        }
        // Clearing the event for the active view stops the same change from being applied again on
        // the next call.
        overviewModel.setEventForView(overviewModel.getActiveView(), null);
    }

    @Override
    public int getDateRangeMode() {
        return 0;
    }

    @Override
    public JulianDay getEndDay() {
        return null;
    }

    @Override
    public JulianDay getStartDay() {
        return null;
    }

    @Override
    public int getQueryTarget() {
        return 0;
    }

    /**
     * Builds the whole widget tree once and returns the cached panel after that. Neither table is
     * added to the main panel here: updateActiveView puts one of them in the center. activeTable
     * starts as the flat table.
     */
    public JPanel buildMainPanel() {
        if (mainPanel == null) {
            if (numberRenderer == null) {
                numberRenderer = new NumberRenderer();
            }
            if (inputRenderer == null) {
                inputRenderer = new OverviewInputRenderer();
            }
            // The flat and tree tables are set up the same way. The entry count picked here turns
            // auto-resize off above 10 columns. updateAutoResize later uses a threshold of 8 first
            // entries.
            int columnCount;
            if (isSearchEngine) {
                columnCount = rowStore.getFirstCount();
            } else {
                columnCount = rowStore.getSecondCount();
            }
            // The model wraps the rows Vector directly, so refilling rows changes what the table
            // shows.
            tableModel = new OverviewReportTableModel(this, rows);
            // Two fixed columns on the left hold the row-source cells. All index arithmetic in
            // this class subtracts 2 for them.
            table = new FixedColumnsTable(tableModel, 2);
            table.setIntercellSpacing(new Dimension(0, 1));
            table.setShowVerticalLines(false);
            table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            if (ReportPreferencesPanel.isUseAlternateColor()) {
                table.setShowHorizontalLines(false);
            }
            scrollPane = (CustomScrollPane) table.GetScroll();
            scrollPane.setFocusable(false);
            scrollPane.getVerticalScrollBar().setFocusable(false);
            scrollPane.getHorizontalScrollBar().setFocusable(false);
            scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
            // Ignoring adjusting events means the gain/loss table moves only once the scrollbar
            // drag settles. netGainLossTable is created further down this method but before any
            // scroll event can arrive.
            scrollPane.getHorizontalScrollBar().addAdjustmentListener(new AdjustmentListener() {
                public void adjustmentValueChanged(AdjustmentEvent event) {
                    if (event.getValueIsAdjusting()) {
                        return;
                    }
                    // keep the gain/loss table scrolled along with the table
                    JScrollPane pane = netGainLossTable.GetScrollPane();
                    pane.getViewport().setViewPosition(scrollPane.getViewport().getViewPosition());
                    pane.revalidate();
                    pane.repaint();
                }
            });
            // Renderers are chosen by column class from getColumnClass. JTable walks superclasses
            // when looking up a default renderer, so PageRank subtypes reach the number renderer
            // and Object columns reach the priority renderer.
            table.setDefaultRenderer(OverviewRankData.class, numberRenderer);
            table.setDefaultRenderer(PageRank.class, numberRenderer);
            table.setDefaultRenderer(RowSource.class, inputRenderer);
            table.setDefaultRenderer(Object.class, new PriorityCompetitionRenderer());
            table.AddMouseListener(new PopupMouseListener());
            table.getSelectionModel().addListSelectionListener(new SelectionListener());
            // The hand cursor marks the cells that a double click acts on: domain rows open in a
            // browser and rank data opens its position.
            table.AddMouseMotionListener(new MouseMotionListener() {
                public void mouseMoved(MouseEvent event) {
                    Point point = event.getPoint();
                    if (point == null) {
                        return;
                    }
                    int column = table.ColumnAtPoint(event);
                    int row = table.rowAtPoint(point);
                    Object value = table.GetValueAt(row, column);
                    if (value == null) {
                        return;
                    }
                    if (!(value instanceof DomainRow) && !(value instanceof OverviewRankData)) {
                        table.SetCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                    } else {
                        table.SetCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
                    }
                }

                public void mouseDragged(MouseEvent event) {
                }
            });
            table.SetHeaderRenderer(new HeaderRenderer());
            table.AddHeaderListener(new TreeHeaderListener());
            table.AddHeaderMouseMotionListener(new HeaderTooltipListener());
            // More than 10 entries turn auto-resize off, so the columns keep their widths and
            // scroll horizontally instead of being squeezed.
            if (columnCount > 10) {
                table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
            } else {
                table.setAutoResizeMode(JTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS);
            }

            // Rows are grouped by the sorted category list before the tree model is built. The
            // tree starts fully expanded.
            groupedRows = CategoryManager.groupByCategory(CategoryManager.getSortedCategories(), rows, true);
            treeModel = new OverviewTreeTableModel(groupedRows, this);
            treeTableView = new ExtendedJTreeTable(treeModel);
            treeTableView.expandAllNodes();
            OverviewReportTreeTableModelAdapter treeTableModelAdapter = new OverviewReportTreeTableModelAdapter(treeModel,
                    treeTableView.getTree(), this);
            // The tree table wraps the tree view, model and adapter with the same two fixed
            // columns as the flat table.
            treeTable = new FixedColumnsTreeTable(treeTableView, treeModel, treeTableModelAdapter, 2);
            treeTable.setIntercellSpacing(new Dimension(0, 1));
            treeTable.setShowVerticalLines(false);
            treeTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            if (ReportPreferencesPanel.isUseAlternateColor()) {
                treeTable.setShowHorizontalLines(false);
            }
            treeScrollPane = (CustomScrollPane) treeTable.GetScroll();
            treeScrollPane.setFocusable(false);
            treeScrollPane.getVerticalScrollBar().setFocusable(false);
            treeScrollPane.getHorizontalScrollBar().setFocusable(false);
            treeScrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
            treeScrollPane.getHorizontalScrollBar().addAdjustmentListener(new AdjustmentListener() {
                public void adjustmentValueChanged(AdjustmentEvent event) {
                    if (event.getValueIsAdjusting()) {
                        return;
                    }
                    // keep the gain/loss table scrolled along with the tree table
                    JScrollPane pane = netGainLossTable.GetScrollPane();
                    pane.getViewport().setViewPosition(treeScrollPane.getViewport().getViewPosition());
                    pane.revalidate();
                    pane.repaint();
                }
            });
            OverviewReportTreeTableCellRenderer treeRenderer = new OverviewReportTreeTableCellRenderer(treeTableView, treeModel);
            treeTableView.getTree().setCellRenderer(treeRenderer);
            treeTable.setDefaultRenderer(OverviewRankData.class, numberRenderer);
            treeTable.setDefaultRenderer(PageRank.class, numberRenderer);
            treeTable.setDefaultRenderer(RowSource.class, inputRenderer);
            treeTable.setDefaultRenderer(Object.class, new PriorityCompetitionRenderer());
            treeTable.AddMouseListener(new PopupMouseListener());
            treeTable.getSelectionModel().addListSelectionListener(new SelectionListener());
            treeTable.AddMouseMotionListener(new MouseMotionListener() {
                public void mouseMoved(MouseEvent event) {
                    Point point = event.getPoint();
                    if (point == null) {
                        return;
                    }
                    int column = treeTable.ColumnAtPoint(event);
                    int row = treeTable.rowAtPoint(point);
                    Object value = treeTable.GetValueAt(row, column);
                    if (value == null) {
                        return;
                    }
                    if (!(value instanceof DomainRow) && !(value instanceof OverviewRankData)) {
                        treeTable.SetCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                    } else {
                        treeTable.SetCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
                    }
                }

                public void mouseDragged(MouseEvent event) {
                }
            });
            treeTable.SetHeaderRenderer(new HeaderRenderer());
            treeTable.AddHeaderListener(new TreeHeaderListener());
            treeTable.AddHeaderMouseMotionListener(new HeaderTooltipListener());
            if (columnCount > 10) {
                treeTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
            } else {
                treeTable.setAutoResizeMode(JTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS);
            }

            // Only the gain/loss table is placed here, in the south position. The center is filled
            // by updateActiveView.
            mainPanel = new JPanel(new BorderLayout());
            activeTable = table;
            netGainLossTable = new OverviewNetGainLossTable(this);
            mainPanel.add(netGainLossTable, BorderLayout.SOUTH);
        }
        return mainPanel;
    }

    /**
     * Column widths are saved only when the project ID still matches the one last shown, so one
     * project's widths are not stored under another. The view is then switched and the widths
     * restored.
     */
    public void updateActiveView() {
        if (lastViewId == getProject().GetID()) {
            saveColumnWidths();
        }
        int inputIndex = ((OverviewRankReport) getInput()).getInputIndex();
        // The category tree is used when categories are checked, except in input mode 1, which
        // always shows the flat table.
        if (seView.isShowCategoriesChecked() && inputIndex != 1) {
            mainPanel.remove(table.GetDisplayComponent());
            mainPanel.add(treeTable.GetDisplayComponent(), BorderLayout.CENTER);
            activeTable = treeTable;
        } else {
            mainPanel.remove(treeTable.GetDisplayComponent());
            mainPanel.add(table.GetDisplayComponent(), BorderLayout.CENTER);
            activeTable = table;
        }
        restoreColumnWidths();
    }

    public JPanel getMainPanel() {
        return mainPanel;
    }

    public JPanel getPanel() {
        return buildMainPanel();
    }

    /**
     * The report type is the overview input index: 0, 1 or 2 as OverviewRankReport selects it.
     */
    public int getReportType() {
        // The input index doubles as the report type returned here.
        return overviewModel.getInputIndex();
    }

    public void restoreResizeMode() {
        columnWidthResizer.onResize();
    }

    public DateRangePanel getReportSource() {
        return reportSource;
    }

    /**
     * Decides whether a filter change needs a reload (true), a refresh (false) or nothing (null).
     */
    public Boolean resolveFilterVisibility(InputValues filterItem) {
        // Filter types -4, -3 and -2 trigger a reload only in input modes 2, 0 and 1 respectively.
        // Any other type always returns true. For example, a type -3 change while in mode 1
        // returns null and causes no work.
        int inputIndex = overviewModel.getInputIndex();
        switch (filterItem.getType()) {
            case -4:
                if (inputIndex == 2) {
                    return true;
                }
                return null;
            case -3:
                if (inputIndex == 0) {
                    return true;
                }
                return null;
            case -2:
                if (inputIndex == 1) {
                    return true;
                }
                return null;
            default:
                return true;
        }
    }

    /**
     * Builds the default sort-key ID list for input mode 0. Search-engine panels get domain page
     * IDs sorted by the project's website comparator. Other panels get the IDs of queries sorted
     * by the query comparator.
     */
    private static AbstractList loadSortedIds(Project project, boolean isSearch, DatabaseAccess access) {
        AbstractList ids = null;
        // Entries are copied into a new list before sorting, so the collection returned by the
        // project is not reordered.
        if (isSearch) {
            Collection domainPages = project.GetDomainPages(access);
            AbstractList loadedDomainPages = new ArrayList();
            if (domainPages != null) {
                for (Iterator iterator = domainPages.iterator(); iterator.hasNext(); ) {
                    DomainPage domainPage = (DomainPage) iterator.next();
                    loadedDomainPages.add(domainPage);
                }
            }
            Comparator comparator = project.GetWebSitesComparator(access);
            Collections.sort(loadedDomainPages,comparator);
            ids = new ArrayList();
            for (Iterator iterator = loadedDomainPages.iterator(); iterator.hasNext(); ) {
                DomainPage domainPage = (DomainPage) iterator.next();
                ids.add(Integer.valueOf(domainPage.GetId()));
            }
        } else {
            Collection queries = project.GetStorage().getQueries(access).GetValues(1);
            ArrayList loadedQueries = new ArrayList();
            if(queries != null){
                for (Iterator iterator = queries.iterator(); iterator.hasNext();) {
                    Object next = iterator.next();
                    loadedQueries.add(next);
                }
            }
            Collections.sort(loadedQueries, project.GetQueryComparator());
            ids = new ArrayList();
            for (Iterator iterator = loadedQueries.iterator(); iterator.hasNext(); ) {
                Query query = (Query) iterator.next();
                ids.add(Integer.valueOf(query.GetID()));
            }
        }
        return ids;
    }

    /**
     * A stored "Overview.LastActiveView" of 0, which is also the default, selects search-engine
     * mode.
     */
    public static OverviewRankComparator createSortState(Project project, DatabaseAccess access) {
        boolean isSearchEngine = project.GetProjectStorage().getIntPreference("Overview.LastActiveView", 0) == 0;
        return createSortStateFor(project, isSearchEngine, access);
    }

    /**
     * Builds a sort state purely from preferences. This is what report generation uses when no
     * view exists.
     */
    public static OverviewRankComparator createSortStateFor(Project project, boolean isSearchEngine, DatabaseAccess access) {
        // Without a view on screen (report generation) the comparator has no report view.
        OverviewRankComparator comparator = new OverviewRankComparator(project, (OverviewReportSEView) null);
        return applySortState(project, isSearchEngine, comparator, access);
    }


    /**
     * Applies the stored sort preferences to a comparator. The column, the change-sort flag and
     * the order are keyed by the search-engine flag. The sort key is also keyed by the
     * "Overview.LastSelectedInput" mode. When no key is stored, a default is derived from the
     * sorted ID list.
     */
    public static OverviewRankComparator applySortState(Project project, boolean isSearchEngine, OverviewRankComparator comparator, DatabaseAccess access) {

        ProjectBase base = project.GetProjectStorage();

        // Column 1 is the second fixed column and is never a sort target, as header clicks on it
        // are ignored too. Stored values of 1 or below 0 therefore fall back to column 0.
        int sortColumn = base.getIntPreference(sortColumnKey + isSearchEngine, 0);
        if(sortColumn < 0 || sortColumn == 1){
            sortColumn = 0;
        }

        comparator.setFiltered(base.getBooleanPreference(sortByChangeKey + isSearchEngine, false));
        // The stored order 1, which is the default, means ascending. Any other value means
        // descending, matching the 1 or 0 written by saveSortState.
        int sortOrder = base.getIntPreference(sortOrderKey + isSearchEngine, 1);
        boolean ascending = false;
        if(sortOrder == 1){
            ascending = true;
        }
        comparator.sortBy(sortColumn);

        int mMode = project.GetProjectStorage().getIntPreference("Overview.LastSelectedInput", 0);
        String sortKey = base.getPreference(sortingColumnKey + isSearchEngine + mMode, null);
        // sortBy runs before this point, so the default key is derived from the column just
        // applied.
        if(sortKey == null){
                sortKey = defaultSortKey(project, isSearchEngine, mMode, comparator, access);
        }
        comparator.setSortKey(sortKey);
        comparator.setAscending(ascending);
        return comparator;
    }

    /**
     * The list index is the sort column minus the two fixed columns minus the comparator's column
     * count. For example, sort column 5 with a column count of 1 gives index 2, the third ID. A
     * negative result yields null.
     */
    private static String defaultSortKey(Project project, boolean isSearchEngine, int mMode, OverviewRankComparator comparator, DatabaseAccess access) {
        return sortedIdAt(project, comparator.getSortColumn() - 2 - comparator.getColumnCount(), isSearchEngine, mMode, access);
    }

    /**
     * Picks the ID list by mode: 2 uses search-engine IDs, 0 uses sorted IDs and 1 uses page IDs.
     * An unknown mode or an out-of-range index returns null.
     */
    private static String sortedIdAt(Project project, int currentType, boolean isSearchEngine, int mMode, DatabaseAccess access) {
        AbstractList sorted = null;
        if(mMode == 2){
            sorted = loadSearchEngineIds(project, isSearchEngine, access);
        } else if(mMode == 0){
            sorted = loadSortedIds(project, isSearchEngine, access);
        } else if(mMode == 1){
            sorted = loadPageIds(project, isSearchEngine, access);
        }
        if(sorted == null){
            return null;
        }

        // IDs are returned as strings because the comparator stores its sort key as text.
        if(currentType >= 0 && currentType < sorted.size()){
            return ((Integer) sorted.get(currentType)).toString();
        }
        return null;
    }

    /**
     * Unlike loadSortedIds, the domain page IDs keep the collection's own order. The list is empty
     * for non-search panels.
     */
    private static AbstractList loadPageIds(Project project, boolean isSearch, DatabaseAccess access) {
        AbstractList pageIds = new ArrayList();
        if (isSearch) {
            Collection domainPages = project.GetDomainPages(access);
            if (domainPages != null) {
                for (Iterator iterator = domainPages.iterator(); iterator.hasNext(); ) {
                    DomainPage domainPage = (DomainPage) iterator.next();
                    pageIds.add(Integer.valueOf(domainPage.GetId()));
                }
            }
        }
        return pageIds;
    }

    /**
     * For search panels, engine IDs are sorted by the shared static comparator, configured from
     * stored preferences (column 5 and ascending by default). Other panels get the sorted query
     * IDs, as in mode 0.
     */
    private static AbstractList loadSearchEngineIds(Project project, boolean isSearch, DatabaseAccess access) {
        AbstractList ids = null;
        if(isSearch){
            SEResultSet seResultSet = Application.GetStorage().readSearchEngines(access);
            Collection engines = project.GetStorage().getSearchEngines(access).GetValues("1");
            ArrayList loadedEngines = new ArrayList();
            if (engines != null) {
                for (Iterator iterator = engines.iterator(); iterator.hasNext();) {
                    Object next =  iterator.next();
                    loadedEngines.add(next);
                }
            }
            // The comparator is shared across calls, so its result set, column and direction are
            // reconfigured on every call before sorting.
            SearchEngineComparator comparator = getSearchEngineComparator();
            comparator.setResultSet(seResultSet);
            comparator.setSortColumn(project.GetStorage().getIntPreference("SearchEngineSelection.SortByColumn", 5));
            comparator.setAscending(project.GetStorage().getBooleanPreference("SearchEngineSelection.SortOrder", true));
            Collections.sort(loadedEngines, comparator);
            ids = new ArrayList();
            for (Iterator iterator = loadedEngines.iterator(); iterator.hasNext(); ) {
                // Engine IDs are stored as strings and parsed into Integers. A non-numeric ID
                // would throw NumberFormatException here.
                String engine = (String) iterator.next();
                ids.add(Integer.valueOf(engine));
            }
        } else {
            Collection queries = project.GetStorage().getQueries(access).GetValues(1);
            ArrayList loadedQueries = new ArrayList();
            if (queries != null) {
                for (Iterator iterator = queries.iterator(); iterator.hasNext();) {
                    Object next =  iterator.next();
                    loadedQueries.add(next);
                }
            }
            Collections.sort(loadedQueries, project.GetQueryComparator());
            ids = new ArrayList();
            for (Iterator iterator = loadedQueries.iterator(); iterator.hasNext(); ) {
                Query query = (Query) iterator.next();
                ids.add(Integer.valueOf(query.GetID()));
            }
        }
        return ids;
    }

    /**
     * Builds a sort state bound to a live view. It passes a null database access, so a missing
     * stored key is derived without an explicit connection.
     */
    public static OverviewRankComparator createSortStateForView(OverviewReportSEView reportSource) {
        Project project = reportSource.getProject();
        OverviewRankComparator comparator = new OverviewRankComparator(project, reportSource);
        return applySortState(project, reportSource.isSearchEngineMode(), comparator, null);
    }

    /**
     * Returns the sort state, creating or correcting it as needed. An existing state is returned
     * untouched while the view is not ready. Otherwise an out-of-range sort column is reset to 0.
     * With no state and no first entries the result is null, and callers must handle that.
     */
    public OverviewRankComparator ensureSortState(DatabaseAccess localConnection) {
        int columnCount = computeColumnCount();
        if (sortState != null) {
            if(!seView.isReady()){
                return sortState;
            }
            sortState.setReportView(seView);
            // A column strictly beyond the count on a completed panel also marks the header for
            // repaint. A column equal to the count is reset by clampSortOffset without that
            // repaint. For example, with a count of 7, column 8 sets needsReset while column 7
            // does not.
            if (sortState.getSortColumn() > columnCount && isCompleted()) {
                needsReset = true;
                sortState.sortBy(0);
            } else {
                clampSortOffset(sortState);
            }
            return sortState;
        }

        if (rowStore.isFirstEmpty()) {
            return null;
        }

        // A new state takes its input panel's sort column from the stored search-engine selection
        // preference, with 5 as the default.
        sortState = createSortStateFor(getProject(), isSearchEngine, localConnection);
        sortState.getSorter().getInputPanel().setSortColumn(getProject().GetStorage().getIntPreference("SearchEngineSelection.SortByColumn", 5));
        sortState.setReportView(seView);
        return sortState;
    }


    /**
     * The input index doubles as the rank column mode. resolveCell treats 2 as the search-engine
     * mode and 1 as the query mode.
     */
    int getRankColumnCount() {
        return overviewModel.getInputIndex();
    }

    /**
     * True once the panel is complete and the input index differs from the one the columns were
     * last laid out for.
     */
    boolean needsRebuild() {
        return isCompleted() && lastRank != overviewModel.getInputIndex();
    }

    void setSearchText(String searchString) {
        lastSearchString = searchString;
    }


    /**
     * Order matters: the entries must be loaded before fetchRankData copies them, and the sort
     * state is resolved after the keys are recorded. When loadData is false, the previously
     * fetched rank map is reused.
     */
    void rebuildRows(int fromJulian, int toJulian, boolean loadData, DatabaseAccess connection) {
        loadRows(connection);
        if (loadData) {
            fetchRankData(fromJulian, toJulian);
        }

        // Competition results are reloaded on every rebuild and passed on to the row builder.
        competitionResults = ((Project) getInput().getProject()).GetStorage().getCompetitionResults(true, this);
        lastDataKey = getDataInput(overviewModel.getActiveView().getPageModel());
        lastFilterKey = reportSource.getInputValues();


        // The comparator may be null, in which case the sort adjustment is skipped, and
        // refreshRows builds rows with a null comparator.
        final OverviewRankComparator comparator1 = ensureSortState(connection);
        applySortIcon(comparator1, overviewModel.getEventForView(overviewModel.getActiveView()));


        // Swing models must be changed on the event dispatch thread, so off-thread callers queue
        // the refresh. The catch covers only the scheduling call, because refreshTable itself runs
        // later on the event thread.
        if (EventQueue.isDispatchThread()) {
            refreshTable(comparator1);
        } else {
            try {
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        refreshTable(comparator1);
                    }
                });
            } catch (Exception e) {
                AbstractApplication.log(Level.INFO, "Failed to refresh " +
                        "overview output panel " + e.getMessage(), e);
            }
        }

        // The selection baseline is updated right away, while a queued refresh may still be
        // pending.
        lastSelectedPosition = (((OverviewReportSEView) overviewModel.getActiveView())).getSelectedFilterId();
    }


    void refreshTable(final OverviewRankComparator comparator) {
        // Widths are saved before the models are replaced and restored afterwards. Replacing the
        // model rebuilds the columns and would lose the user's widths. Saving only happens when
        // the project has not changed, so one project's widths are never stored under another.
        // The save waits for the project lock, so it is done before this panel's monitor is taken:
        // a refresh holding that lock may be waiting for the monitor in reset.
        if (overviewModel.getActiveView() instanceof OverviewReportSEView && lastViewId == getProject().GetID())
            saveColumnWidths();
        refreshRows(comparator);
    }

    /**
     * Rebuilds the rows and models under the panel's monitor, and does nothing unless the active
     * view is an OverviewReportSEView. The category, filter and search text are applied only while
     * output is ready. Otherwise all three are null and the rows are unfiltered.
     */
    private synchronized void refreshRows(final OverviewRankComparator comparator) {

        if (!(overviewModel.getActiveView() instanceof OverviewReportSEView)) {
            return;
        }

        // A fresh result holder is passed to the row builder, which fills it. createReportData
        // later includes it in the snapshot.
        resultSet = new com.evdevel.awebrank.db.DomainRow();
        if (needsReset) {
            activeTable.getTableHeader().repaint();
            needsReset = false;
        }

        Filter filter = null;
        QueryCategory category = null;
        String searchString = null;
        OverviewReportSEView view = (OverviewReportSEView) overviewModel.getActiveView();
        final boolean status = overviewModel.isOutputReady();
        if (status) {
            category = view.getCategory();
            filter = (view.getSelectedFilter());
            searchString = view.getFilterText();
        }
        boolean useAlternateColor = ReportPreferencesPanel.isUseReportAlternateColor();


        ArrayList insideInputs = overviewModel.buildInputItems();
        int rowCount = ((OverviewReportSEView) overviewModel.getActiveView()).getFilterComponentIndex();
        Vector firstInputs = rowStore.copyFirstEntries();
        Vector secondInputs = rowStore.copySecondEntries();

        // All filtering, sorting and rank lookups happen inside this call, fed from the rank map
        // and copies of both entry lists.
        ArrayList overviewRows = ReportUtils.buildOverviewRowsForCategory(rankData, insideInputs,
                firstInputs, secondInputs,
                comparator, category, filter, searchString, rowCount, isSearchEngine,
                overviewModel.getInputIndex(), resultSet, useAlternateColor, null
                , this, competitionResults);
        // Rows are cleared and refilled in place because the flat model holds this same Vector. A
        // null result leaves the table empty.
        rows.clear();

        if (overviewRows != null) {
            rows.addAll(overviewRows);
        }

        ReportUtils.setHorizontalLines(table, ReportPreferencesPanel.isUseAlternateColor());
        ReportUtils.setHorizontalLines(treeTable, ReportPreferencesPanel.isUseAlternateColor());

        // The tree side is rebuilt from the new rows on every refresh. The flat model object is
        // kept and only set again on the table.
        groupedRows = CategoryManager.groupByCategory(CategoryManager.getSortedCategories(), rows, true);

        treeModel = new OverviewTreeTableModel(groupedRows, this);
        OverviewReportTreeTableModelAdapter treeTableModelAdapter = new OverviewReportTreeTableModelAdapter(treeModel, treeTableView.getTree(), this);


        // hasViewChanged updates its own baselines as it runs, so it must be called exactly once
        // per refresh. Only a change reruns the auto-resize setup and records the new input index.
        if (hasViewChanged()) {
            lastRowCount = getPageCount();
            updateAutoResize(comparator);
            if (lastRank != overviewModel.getInputIndex()) {
                lastRank = overviewModel.getInputIndex();
            }
            table.setModel(tableModel);
            treeTable.SetModel(treeModel, treeTableModelAdapter);

        } else {

            table.setModel(tableModel);
            treeTable.SetModel(treeModel, treeTableModelAdapter);
        }
        // A new cell renderer is needed because it is bound to the tree model replaced above.
        treeTableView.getTree().setCellRenderer(new OverviewReportTreeTableCellRenderer(treeTableView, treeModel));
        treeTableView.expandAllNodes();

        // Setting a model rebuilds the columns, which loses their widths, so the stored widths are
        // restored afterwards.
        restoreColumnWidths();

        // Notify GainLoss Model
        netGainLossTable.NotifyModel();
    }

    /**
     * Returns the number of input items, or -1 when there are none. Column layout and click
     * handling treat more than one item as the multi-page case.
     */
    int getPageCount() {
       ArrayList inputs = overviewModel.buildInputItems();
       if (inputs != null) {
           return inputs.size();
       } else {
           return -1;
       }
    }


    CustomScrollPane getScrollPane() {
        return scrollPane;
    }

    /**
     * When the comparator's sort type differs from the input index, it adopts the index and
     * recomputes its default sort key, using this panel as the database access. Events with types
     * 10, 4, 12 or 18 also make its sorter reload.
     */
    private void applySortIcon(OverviewRankComparator comparator, DatabaseChangeInfo event) {
        if(comparator == null){
            return;
        }
        if(comparator.getSortType() != overviewModel.getInputIndex()){
            comparator.setSortType(overviewModel.getInputIndex());
            comparator.setSortKey(defaultSortKey(getProject(), isSearchEngine, overviewModel.getInputIndex(), comparator, this));
        }
        if (event == null) {
            return;
        }

        if(event.hasChangeType(DatabaseChangeInfo.CHANGE_TYPE_10) || event.hasChangeType(DatabaseChangeInfo.CHANGE_TYPE_4) ||
                event.hasChangeType(DatabaseChangeInfo.CHANGE_TYPE_12) || event.hasChangeType(DatabaseChangeInfo.CHANGE_TYPE_18)  ){
            comparator.getSorter().reload();
        }
    }


    /**
     * Resets the sort column when it lies beyond the current column count.
     */
    private void clampSortOffset(OverviewRankComparator rankComparator) {
        // For example, with 4 first entries, no extra columns and the 2 fixed ones, the count is
        // 6. Sort column 6 is reset to 0 while column 5 is kept.
        int fieldOffset = rankComparator.getSortColumn();
        int columnCount = computeColumnCount();
        if (columnCount <= fieldOffset) {
            rankComparator.sortBy(0);
        }
    }

    /**
     * Compares the input index, page count, project ID and both entry counts against the values
     * from the last call, storing the new ones as it goes. A pending resizeFlag also counts as a
     * change and is cleared here, so each flag forces one resize pass.
     */
    private boolean hasViewChanged() {
        boolean rankChangedFlag = overviewModel.getInputIndex() != lastRank;
        boolean rowCountChagedFlag = getPageCount() != lastRowCount;
        boolean changedViewFlag = lastViewId !=  getProject().GetID();
        lastViewId = getProject().GetID();

        int fixedcount = rowStore.getSecondCount();
        int columnCount = rowStore.getFirstCount();
        boolean columnsChagedFlag =  !(lastFixedCount == fixedcount && lastColumnCount == columnCount);
        lastFixedCount = fixedcount;
        lastColumnCount = columnCount;
        boolean prevResizeFlag = resizeFlag;
        if(resizeFlag){
            resizeFlag = false;
        }

            return rankChangedFlag
                    || rowCountChagedFlag
                    || changedViewFlag
                    || columnsChagedFlag
                    || prevResizeFlag
                    ;
    }

    public int getExtraColumnCount() {
        return seView.getVisibleColumns() != null ? seView.getVisibleColumns().length : 0;
    }

    /**
     * Counts the first entries plus any visible extra columns. For example, 5 entries and 3 extras
     * give 8 data columns.
     */
    public int getDataColumnCount() {
        if (rowStore == null) {
            return 1;
        }
        int priorityCount = hasExtraColumns() ? getExtraColumnCount() : 0;
        return rowStore.getFirstCount() + priorityCount;
    }

    /**
     * Adds the two fixed columns to the data columns, so the example above gives 10.
     */
    public int getTotalColumnCount() {
        if (rowStore == null) {
            return 1;
        }
        return 2/*the two leading fixed columns*/ + getDataColumnCount();
    }

    /**
     * Gives the same total as getTotalColumnCount. This is the bound that sort columns are checked
     * against.
     */
    private int computeColumnCount() {
        int count = rowStore == null ? 1 : rowStore.getFirstCount();

        int priorityCount = hasExtraColumns() ? getExtraColumnCount() : 0;
        count += priorityCount;
        // the two leading fixed columns
        count += 2;
        return count;
    }

    /**
     * Fetches the rank map for the date range. The three ID lists go to
     * GetOverviewDatabaseRankData in an order set by the input index: the input items take the
     * second slot in mode 1, the third in mode 2 and the second after the entry list in mode 0.
     * The search-engine flag swaps the first and second entry lists.
     */
    private void fetchRankData(int fromJulian, int toJulian) {
        // The fetch holds the monitor of the current input-item list. showResults replaces that
        // list on each call.
        synchronized (pageIds) {

            Project project = (Project) getInput().getProject();
            Vector firstInputs = rowStore.copyFirstEntries();
            Vector secondInputs = rowStore.copySecondEntries();
            // An input index outside 0 to 2 leaves the previous rank map in place.
            switch (overviewModel.getInputIndex()) {
                case 0:
                    if (isSearchEngine()) {
                        rankData = project.
                                GetOverviewDatabaseRankData(this, secondInputs, pageIds,
                                        firstInputs,
                                        fromJulian, toJulian, true);
                    } else {
                        rankData = project.
                                GetOverviewDatabaseRankData(this, firstInputs, pageIds,
                                        secondInputs, fromJulian, toJulian, true);
                    }
                    break;
                case 1:
                    if (isSearchEngine()) {
                        rankData = project.
                                GetOverviewDatabaseRankData(this, pageIds, secondInputs,
                                        firstInputs,
                                        fromJulian, toJulian, true);
                    } else {
                        rankData = project.
                                GetOverviewDatabaseRankData(this, pageIds, firstInputs,
                                        secondInputs,
                                        fromJulian, toJulian, true);
                    }
                    break;
                case 2:
                    if (isSearchEngine()) {
                        rankData = project.
                                GetOverviewDatabaseRankData(this, secondInputs, firstInputs,
                                        pageIds,
                                        fromJulian, toJulian, true);
                    } else {
                        rankData = project.
                                GetOverviewDatabaseRankData(this, firstInputs, secondInputs,
                                        pageIds,
                                        fromJulian, toJulian, true);
                    }
                    break;
                default:
            }
        }
    }


    /**
     * Change types that need fresh rank data from the database. showResults checks this set first.
     */
    private boolean isReloadAction(DatabaseChangeInfo event) {
        return event.hasChangeType(DatabaseChangeInfo.CHANGE_TYPE_13) || event.hasChangeType(DatabaseChangeInfo.CHANGE_TYPE_1) || event.hasChangeType(DatabaseChangeInfo.CHANGE_TYPE_2) ||
                event.hasChangeType(DatabaseChangeInfo.CHANGE_TYPE_16) || event.hasChangeType(DatabaseChangeInfo.CHANGE_TYPE_3) ||
                event.hasChangeType(DatabaseChangeInfo.CHANGE_TYPE_17) || event.hasChangeType(DatabaseChangeInfo.CHANGE_TYPE_8) ||
                event.hasChangeType(DatabaseChangeInfo.CHANGE_TYPE_9) || event.hasChangeType(DatabaseChangeInfo.CHANGE_TYPE_12) ;
    }


    /**
     * Change types that only need rows rebuilt from the data already fetched. The check also
     * updates resizeFlag as a side effect.
     */
    private boolean isRefreshAction(DatabaseChangeInfo event) {
        boolean flag = event.hasChangeType(DatabaseChangeInfo.CHANGE_TYPE_5)
                || event.hasChangeType(DatabaseChangeInfo.CHANGE_TYPE_10)
                || event.hasChangeType(DatabaseChangeInfo.CHANGE_TYPE_4)
                || event.hasChangeType(DatabaseChangeInfo.CHANGE_TYPE_18)
                || event.hasChangeType(DatabaseChangeInfo.CHANGE_TYPE_12);
        updateChangeFlag(event);
        return flag;
    }


    /**
     * Sets resizeFlag for the event types that change this panel's column entries. Type 10 affects
     * the non-search panel in mode 2 and the search panel in mode 0. Types 4 and 12 affect the
     * search panel in modes 2 and 1. Type 18 affects the non-search panel in modes 0 and 1. The
     * else-if chain means only the first matching type is considered.
     */
    private void updateChangeFlag(DatabaseChangeInfo event) {
        int currentMode = overviewModel.getInputIndex();
        if(event.hasChangeType(DatabaseChangeInfo.CHANGE_TYPE_10)){
            if(currentMode == 2){
                if(!isSearchEngine){
                    resizeFlag = true;
                }
            } else if(currentMode == 0) {
                if(isSearchEngine){
                    resizeFlag = true;
                }
            }
        } else if(event.hasChangeType(DatabaseChangeInfo.CHANGE_TYPE_4) || event.hasChangeType(DatabaseChangeInfo.CHANGE_TYPE_12)){
            if(currentMode == 2){
                if(isSearchEngine){
                    resizeFlag = true;
                }
            } else if(currentMode == 1) {
                if(isSearchEngine){
                    resizeFlag = true;
                }
            }
        } else if(event.hasChangeType(DatabaseChangeInfo.CHANGE_TYPE_18)){
            if(currentMode == 0){
                if(!isSearchEngine){
                    resizeFlag = true;
                }
            } else if(currentMode == 1) {
                if(!isSearchEngine){
                    resizeFlag = true;
                }
            }
        }
    }


    /**
     * Double-click action for input mode 1. A domain row opens its page URL in the browser. Rank
     * data opens its position unless several pages are shown and the click is in a fixed column.
     * Nothing happens when there are no input items.
     */
    private void openPageOrRank(int row, int col) {
        if (pageIds.size() <= 0) {
            return;
        }

        Object value = activeTable.GetValueAt(row, col);
        if (value instanceof DomainRow) {
            DomainPage page = (DomainPage) ((DomainRow) value).getSource();
            if (page != null) {
                Application.GetBrowserOpener().open(page.toURL());
            }
            return;
        }

        if (!(value instanceof OverviewRankData)) {
            return;
        }
        OverviewRankData data = (OverviewRankData) value;

        // if there are more than one pages, the first cell in any row is just a page
        // clicking it should open page, not open position
        if ((getPageCount() > 1) &&  (col < 2)) {
            return;
        }

        CurrentRankOutputPanel.openRankPosition(data);
    }

    /**
     * Double-click action for input mode 0. It acts only while one input item is shown: a domain
     * row opens its page, and rank data in any column opens its position.
     */
    private void openRankOrPage(int row, int col) {
        // with more than one page the click opens nothing here
        if (getPageCount() > 1) {
            return;
        }

        if (pageIds.size() <= 0) {
            return;
        }

        Object value = activeTable.GetValueAt(row, col);
        if (value instanceof DomainRow) {
            DomainPage page = (DomainPage) ((DomainRow) value).getSource();
            if (page != null) {
                Application.GetBrowserOpener().open(page.toURL());
            }
            return;
        }

        if (!(value instanceof OverviewRankData)) {
            return;
        }
        OverviewRankData data = (OverviewRankData) value;

        CurrentRankOutputPanel.openRankPosition(data);
    }

    /**
     * Double-click action for input mode 2. It is the same as openPageOrRank but without the check
     * for an empty input-item list.
     */
    private void openCell(int row, int col) {
        Object value = activeTable.GetValueAt(row, col);

        if (value instanceof DomainRow) {
            DomainPage page = (DomainPage) ((DomainRow) value).getSource();
            if (page != null) {
                Application.GetBrowserOpener().open(page.toURL());
            }
            return;
        }

        if (!(value instanceof OverviewRankData)) {
            return;
        }
        OverviewRankData data = (OverviewRankData) value;

        // with more than one page the first two columns do not open a position
        if ((getPageCount() > 1) && (col < 2)) {
            return;
        }

        CurrentRankOutputPanel.openRankPosition(data);
    }

    /**
     * Routes a double click to the action for the current input index. A row outside the rows list
     * is ignored.
     */
    private void handleCellClick(MouseEvent e) {
        Point click = e.getPoint();
        int row = activeTable.rowAtPoint(click);
        int col = activeTable.ColumnAtPoint(e);
        if (!ReportUtils.isValidIndex(rows, row)) {
            return;
        }
        switch (overviewModel.getInputIndex()) {
            case 0:
                openRankOrPage(row, col);
                break;
            case 1:
                openPageOrRank(row, col);
                break;
            case 2:
                openCell(row, col);
                break;
            default:
                break;
        }
    }


    /**
     * More than 8 first entries switch both tables to fixed widths with an always-visible
     * horizontal scrollbar. Otherwise only the tree table returns to subsequent-column resizing,
     * and the flat table keeps the mode it had.
     */
    private void updateAutoResize(OverviewRankComparator comparator) {
        if (rowStore.getFirstCount() > wideColumnThreshold) {
            table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
            scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_ALWAYS);
            scrollPane.repaint();
            treeTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
            treeScrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_ALWAYS);
            treeScrollPane.repaint();
        } else {
            treeTable.setAutoResizeMode(JTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS);
            treeScrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
            treeScrollPane.repaint();
        }
    }

    /**
     * Applies stored widths to the two fixed columns of both tables, then applies the selected
     * preset to the data columns when auto-resize is off. Exceptions are logged at FINE level
     * instead of being thrown.
     */
    void restoreColumnWidths() {
        try {
            widthsUnset = false;
            // get the column widths saved in the project file
            ProjectStorage proj = getProject().GetStorage();

            // first column
            int width = proj.getIntPreference(columnKey + isSearchEngine +
                    overviewModel.getInputIndex(), 200);
            // Stored widths below 10 fall back to 200, so a collapsed column is never restored.
            // This also covers a stored 0.
            if (width < 10) {
                width = 200;
            }
            table.SetColumnWidth(0, width);
            treeTable.SetColumnWidth(0, width);
            // With one page or fewer, the second fixed column has nothing distinct to show and is
            // hidden by setting its width to 0.
            if (getPageCount() <= 1) {
                table.SetColumnWidth(1, 0);
                treeTable.SetColumnWidth(1, 0);
            } else {
                width = proj.getIntPreference(secondColumnKey + isSearchEngine +
                        overviewModel.getInputIndex(), 200);
                if (width < 10) {
                    width = 200;
                }
                table.SetColumnWidth(1, width);
                treeTable.SetColumnWidth(1, width);
            }

            // In subsequent-column mode the table spreads the widths itself, so a preset is
            // applied only when auto-resize is off.
            if (activeTable.getAutoResizeMode() != JTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS){
                columnWidthResizer.applyColumnWidths(columnWidthResizer.getMode(), activeTable);
            }


        } catch (Exception ex) {
            AbstractApplication.log(Level.FINE, "Exception sorting the array!", ex);

        }
    }


    /**
     * Computes one representative width for the data columns. The expected column count is the
     * first entries plus one, plus one more for several pages. For example, 3 entries and one page
     * give 4 columns. If columns 1 to 3 are 100, 80 and 120 wide, the result is 300 / 3 = 100.
     */
    private int computeRestWidth() {
        int t = 0;
        int firstItemCount = rowStore.getFirstCount();

        int index = firstItemCount;
        ++index;
        // one more column when more than one page is selected
        if (getPageCount() > 1) {
            ++index;
        }

        TableColumnModel cm = activeTable.getColumnModel();

        // the model's column count does not match, use the stored width
        if (index != cm.getColumnCount()) {
            return getProject().GetStorage().getIntPreference(columnKey + isSearchEngine +
                    restKey + overviewModel.getInputIndex(),
                    100);
        }

        // the rest width is the average width of the other columns
        for (int i = 1; i < index; ++i) {
            t += cm.getColumn(i).getWidth();
        }
        int v = (index - 1);
        // With no first entries and one page the divisor is 0, so 100 is returned instead.
        if (v == 0) {
            return 100;
        }
        return t / v;
    }

    /**
     * Loads the row and column entries for the current input mode.
     */
    private void loadRows(DatabaseAccess localConnection) {
        // Input mode 0 loads queries, mode 1 search engines and mode 2 both. Each loader clears
        // the entry store first.
        switch (overviewModel.getInputIndex()) {
            case 0:
                loadQueryRows(localConnection);
                break;
            case 1:
                loadSearchEngineRows(localConnection);
                break;
            case 2:
                loadMixedRows(localConnection);
                break;
            default:
                break;
        }
    }

    /**
     * Fills the first and second entry lists, building a row for each ID according to its type
     * code: 0 builds a ValueRow, 1 a QueryRow loaded from storage and 2 a DomainRow. A null ID
     * collection leaves its list untouched.
     */
    private void addRows(DatabaseAccess connection, Collection firstIds, int firstType, Collection secondIds, int secondType, Project p) {
        if (rowStore == null)
            return;

        // One RowComparator sorts both lists, so the direction chosen for the first list also
        // applies to the second.
        RowComparator comparator = new RowComparator(p, connection);

        if (firstIds != null) {
            for (Iterator iterator = firstIds.iterator(); iterator.hasNext(); ) {
                Integer entry = (Integer) iterator.next();
                switch (firstType) {
                    case 0:
                        rowStore.addFirstEntry(new ValueRow(p, entry));
                        break;
                    // skip queries outside the selected category
                    case 1:
                        // Queries in the first list are dropped when a category is selected and
                        // does not match them. The second list does not filter queries.
                        Query query = p.GetStorage().loadQuery(connection, entry);
                        QueryCategory category = seView.getCategory();
                        boolean passed = true;
                        if(category != null){
                            passed = category.MatchesQuery(query);
                        }
                        if(passed){
                            rowStore.addFirstEntry(new QueryRow(p, entry, query));
                        }
                        break;
                    case 2:
                        DomainPage page = p.GetStorage().getDomainPages(connection).GetPageForId(entry);
                        rowStore.addFirstEntry(new DomainRow(p, entry, page));
                        break;
                    default:
                        break;
                }
            }

            // The direction comes from the source of the first type: the view for queries, the
            // renderer's getReverse for pages, and the stored search-engine preference for type 0,
            // which also configures the comparator's input panel.
            boolean ascending = true;

            if (firstType == 1) {
                ascending = comparator.getView().isAscending();
            } else if (firstType == 2) {
                ascending = comparator.getRenderer().getReverse();
            } else if (firstType == 0){
                ascending = getProject().GetStorage().getBooleanPreference("SearchEngineSelection.SortOrder", true);
                comparator.getInputPanel().setResultSet(Application.GetStorage().readSearchEngines(connection));
                comparator.getInputPanel().setSortColumn(getProject().GetStorage().getIntPreference("SearchEngineSelection.SortByColumn", 5));
                comparator.getInputPanel().setAscending(true);
            }

            // An existing sort state's input panel gets the same result set, column and direction,
            // so header sorting matches the entry order.
            if(sortState != null){
                sortState.getSorter().getInputPanel().setResultSet(Application.GetStorage().readSearchEngines(connection));
                sortState.getSorter().getInputPanel().setSortColumn(getProject().GetStorage().getIntPreference("SearchEngineSelection.SortByColumn", 5));
                sortState.getSorter().getInputPanel().setAscending(ascending);
            }
            comparator.setAscending(ascending);

            rowStore.sortFirstEntries(comparator);
        }

        if (secondIds != null) {
            for (Iterator iterator = secondIds.iterator(); iterator.hasNext(); ) {
                Integer entry = (Integer) iterator.next();
                switch (secondType) {
                    case 0:
                        rowStore.addSecondEntry(new ValueRow(p, entry));
                        break;
                    case 1:
                        rowStore.addSecondEntry(new QueryRow(p, entry, p.GetStorage().loadQuery(connection, entry)));
                        break;
                    case 2:
                        DomainPage page = p.GetStorage().getDomainPages(connection).GetPageForId(entry);
                        rowStore.addSecondEntry(new DomainRow(p, entry, page));
                        break;
                    default:
                        break;
                }
            }
            rowStore.sortSecondEntries(comparator);
        }
    }

    /**
     * Column entries for input mode 1. A search-engine panel uses domain pages as first entries
     * and engines as second. Other panels use the reverse. Engine IDs arrive as strings and are
     * parsed.
     */
    private void loadSearchEngineRows(DatabaseAccess localConnection) {
        rowStore.clearEntries();
        Project p = getProject();
        Collection seIds = p.GetStorage().getSearchEngines(localConnection).GetValues("1");
        ArrayList ids = new ArrayList();
        if (seIds != null) {
            for (Iterator iterator = seIds.iterator(); iterator.hasNext(); ) {
                String se = (String) iterator.next();
                ids.add(Integer.valueOf(se));
            }
        }
        Collection pages = p.GetDomainPages(localConnection);
        Collection pageIds = new ArrayList();
        if (pages != null) {
            for (Iterator iterator1 = pages.iterator(); iterator1.hasNext(); ) {
                DomainPage page = (DomainPage) iterator1.next();
                pageIds.add(page.GetId());
            }
        }

        if (isSearchEngine) {
            addRows(localConnection, pageIds, 2, ids, 0, getProject());
        } else {
            addRows(localConnection, ids, 0, pageIds, 2, getProject());
        }
    }

    /**
     * Column entries for input mode 0. A search-engine panel uses pages first and queries second.
     * Other panels use queries first, filtered by the selected category, and pages second.
     */
    private void loadQueryRows(DatabaseAccess localConnection) {
        rowStore.clearEntries();

        Project p = getProject();
        Collection queries = p.GetStorage().getQueries(localConnection).GetValues(1);
        ArrayList ids = new ArrayList();

        if (queries != null) {
            for (Iterator iterator = queries.iterator(); iterator.hasNext(); ) {
                Query query = (Query) iterator.next();
                ids.add(Integer.valueOf(query.GetID()));
            }
        }
        Collection pages = p.GetDomainPages(localConnection);
        Collection pageIds = new ArrayList();
        if (pages != null) {
            for (Iterator iterator1 = pages.iterator(); iterator1.hasNext(); ) {
                DomainPage page = (DomainPage) iterator1.next();
                pageIds.add(page.GetId());
            }
        }

        if (isSearchEngine) {
            addRows(localConnection, pageIds, 2, ids, 1, getProject());
        } else
            addRows(localConnection, ids, 1, pageIds, 2, getProject());
    }

    /**
     * Column entries for input mode 2. A search-engine panel uses engines first and queries
     * second. Other panels use queries first, filtered by category, and engines second.
     */
    private void loadMixedRows(DatabaseAccess localConnection) {
        rowStore.clearEntries();
        Project p = getProject();
        Collection seIds = p.GetStorage().getSearchEngines(localConnection).GetValues("1");
        ArrayList ids = new ArrayList();
        if (seIds != null) {
            for (Iterator iterator = seIds.iterator(); iterator.hasNext(); ) {
                String se = (String) iterator.next();
                ids.add(Integer.valueOf(se));
            }
        }

        Collection queries = p.GetStorage().getQueries(localConnection).GetValues(1);
        ArrayList queryRows = new ArrayList();
        if (queries != null) {
            for (Iterator iterator = queries.iterator(); iterator.hasNext(); ) {
                Query query = (Query) iterator.next();
                queryRows.add(Integer.valueOf(query.GetID()));
            }
        }

        if (isSearchEngine) {
            addRows(localConnection, ids, 0, queryRows, 1, getProject());
        } else
            addRows(localConnection, queryRows, 1, ids, 0, getProject());
    }

    /**
     * The resize mode and column widths are saved first, even when there is no sort state to
     * store.
     */
    public void saveSortState(){
        ProjectStorage storage = getProject().GetStorage();
        columnWidthResizer.onRefresh();
        saveColumnWidths();
        OverviewRankComparator comparator = getSortState();
        if(comparator == null){
            return;
        }
        boolean filtered = comparator.isFiltered();

        storage.setBooleanPreference(sortByChangeKey + isSearchEngine, filtered);
        int sortColumn = comparator.getSortColumn();
        storage.setIntPreference( sortColumnKey + isSearchEngine, sortColumn);
        // Ascending is stored as 1 and descending as 0, the same encoding that applySortState
        // reads.
        int ascending = 0;
        if(comparator.isAscending()){
            ascending = 1;
        }
        storage.setIntPreference( sortOrderKey + isSearchEngine, ascending);
        String key = comparator.getSortKey();
        // The sort key is stored under the current input index. A null key leaves any earlier
        // stored key in place.
        if(key != null){
            storage.savePreference(sortingColumnKey + isSearchEngine +  overviewModel.getInputIndex(), key);
        }
    }




    private void saveColumnWidths() {
        // widths are only saved when both entry sets have data
        if (rowStore == null || rowStore.isFirstEmpty() || rowStore.isSecondEmpty()) {
            return;
        }

        // Saving is skipped until restoreColumnWidths has run, so the table's default widths do
        // not overwrite stored ones.
        if (widthsUnset)
            return;

        int rest = computeRestWidth();
        int first = activeTable.GetColumnWidth(0);
        int second = activeTable.GetColumnWidth(1);
        ProjectStorage storage = getProject().GetStorage();


        try {
            storage.setIntPreference(columnKey + isSearchEngine +
                    restKey + overviewModel.getInputIndex(), rest);
            storage.setIntPreference(columnKey + isSearchEngine +
                    overviewModel.getInputIndex(), first);
            // A zero second width means the column is hidden in single-page mode. Skipping it
            // keeps the stored multi-page width. Storage exceptions are silently ignored.
            if (second != 0) {
                storage.setIntPreference(secondColumnKey + isSearchEngine +
                        overviewModel.getInputIndex(), second);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Open row from first column.
     */
    private void openSelectedEntry(int i) {
        // Syncs the matching input panel to the selected row's source. Kind 0 selects a search
        // engine, kind 1 a query and kind 2 a page. The SpecialItemType codes -3, -2 and -4 used
        // here are the filter types that resolveFilterVisibility maps to input modes 0, 1 and 2.
        if (!(getActiveModel().getValueAt(i, 0) instanceof RowSource)) {
            return;
        }
        RowSource cell = (RowSource) getActiveModel().getValueAt(i, 0);

        switch (cell.getKind()) {
            // The selection is skipped when the engine is already the panel's selected one.
            case 0:
                final Integer extra = cell.getRowId();
                SpecialItemType m = new SpecialItemType(-3);
                m.getOrCreateList(extra.toString(), false);
                SEInputPanel panel = SEInputPanel.getInstance((Project) getInput().getProject());
                if (panel.getSelectedSEID() == extra.intValue()) {
                    return;
                }
                panel.selectSEFromInput(m);
                break;
            // A query already current, or already among the panel's queries, is left alone.
            case 1:
                final Query source = (Query) cell.getSource();
                m = new SpecialItemType(-2);
                m.getOrCreateList(source.GetName(), false);
                KeywordInputPanel panel1 = KeywordInputPanel.getSelectionPanel(((Project) getInput().getProject()));
                Query currentQuery = panel1.getCurrentQuery();
                int i1 = currentQuery != null ? currentQuery.GetID(): -1;
                int j = source.GetID();
                if(j == i1){
                    return;
                }
                Collection queries = panel1.getQueriesCopy();
                if(queries != null) {
                    for (Iterator iterator = queries.iterator(); iterator.hasNext(); ) {
                        Query query = (Query) iterator.next();
                        if(query.GetID() == j){
                            return;
                        }
                    }

                }
                panel1.restoreSelection(m);
                break;
            // A page already among the panel's selected pages is not applied again.
            case 2:
                final Integer value1 = cell.getRowId();
                int intValue = value1.intValue();
                m = new SpecialItemType(-4);
                m.getOrCreateList(value1.toString(), false);
                URLInputPanel panel2 = URLInputPanel.getInstance((((Project) getInput().getProject())));
                Collection selected = panel2.getSelectedPages();
                if(selected != null) {
                    for (Iterator iterator = selected.iterator(); iterator.hasNext(); ) {
                        DomainPage page = (DomainPage) iterator.next();
                        if(page.GetId() == intValue){
                            return;
                        }

                    }

                }
                panel2.applyInput(m);



                break;
            default:
                break;
        }
    }


    /**
     * Decides the rebuild from remembered state. In the ladder, null means no work, false means
     * rebuild without fetching, and true means rebuild with fresh rank data. Later checks mostly
     * fill an undecided result, while a data-key or input-index change forces true. For example, a
     * search text change from "a" to "ab" alone leads to a rebuild without fetching.
     */
    private void refreshIfChanged(int startDay, int endDay) {
        Boolean refresh = null;

        // if the filter has been changed
        InputValues dayItem = reportSource.getInputValues();
        // Only filter kinds -4, -3, -2 and -5 are considered. Kind -5 falls to the default branch
        // of resolveFilterVisibility and forces a reload. A null result ends the method even if
        // other state changed.
        if ((dayItem != null) &&
                (dayItem.getValueKind() == -4 ||
                        dayItem.getValueKind() == -3 ||
                        dayItem.getValueKind() == -2 ||
                        dayItem.getValueKind() == -5)) {

            if (!dayItem.equals(lastFilterKey)) {
                lastFilterKey = dayItem;
                refresh = resolveFilterVisibility(dayItem);
                if (refresh == null) {
                    return;
                }
            }
        }

        TypedValues k = getDataInput(overviewModel.getActiveView().getPageModel());

        // A changed data key replaces any earlier decision with a full reload.
        if (k != null && !k.equals(lastDataKey)) {
            lastDataKey = k;
            refresh = true;
        }

        // if selection has been moved or cleared
        OverviewReportSEView view = (OverviewReportSEView) overviewModel.getActiveView();
        int rankSelection = view.getSelectedFilterId();
        // A moved or cleared selection needs only a rebuild, and only when nothing has decided
        // yet.
        if (refresh == null) {
            if (rankSelection != lastSelectedPosition) {
                lastSelectedPosition = rankSelection;
                refresh = false;
            }
        }

        // The output-ready toggle is always recorded. It leads to a rebuild only when nothing has
        // decided yet and the selection ID is not 0.
        if (lastRankSwitch != overviewModel.isOutputReady()) {
            lastRankSwitch = overviewModel.isOutputReady();

            if (refresh == null) {
                if (!(rankSelection == 0)) {
                    refresh = false;
                }
            }
        }


        String searchText = view.getFilterText();

        // The first time with no remembered text, the text is only recorded. A later change leads
        // to a rebuild when undecided.
        if (lastSearchString == null ||
                !lastSearchString.equals(searchText)) {

            if (refresh == null) {
                if (lastSearchString != null) {
                    refresh = false;
                }
            }
            lastSearchString = searchText;
        }


        QueryCategory category = view.getCategory();

        // A category differing from the remembered one, or no remembered category at all, leads to
        // a rebuild when undecided.
        if (lastCategory == null || !(lastCategory.equals(category))) {
            if (refresh == null) {
                refresh = false;
            }
            lastCategory = category;
        }

        // An input index change upgrades an undecided or false result to a full reload, because
        // the columns themselves change.
        if (overviewModel.getInputIndex() != lastRank) {
            if (refresh == null
                    || !refresh
                    ) {
                refresh = true;
            }
        }

        if (refresh == null) {
            return;
        }
        if (refresh) {

            rebuildRows(startDay, endDay, true, this);
        } else {

            rebuildRows(startDay, endDay, false, this);
        }
    }

    private Project getProject() {
        return (Project) ((OverviewRankReport)getInput()).getProject();
    }

    /**
     * Data column headers: extra columns come first after the two fixed columns, then the first
     * entries. For example, with 2 extras, column 5 maps to index 3, which is not an extra, so the
     * header comes from first entry 1.
     */
    public String getColumnName(int colIndex) {
        if (rowStore == null || rowStore.isFirstEmpty()) {
            return "";
        }
        int priorityIndex = colIndex - 2;
        String contents = getExtraColumnTitle(priorityIndex);
        if (contents == null) {
            // If it is a priority column don't get the value from first entry store
            if (hasExtraColumns()) {
                priorityIndex -= getExtraColumnCount();
            }
            RowSource firstEntry = rowStore.getFirstEntry(priorityIndex);
            contents = ReportUtils.getItemDisplayText(firstEntry, true, true);
        }

        return contents;
    }


    /**
     * Returns null for a row index outside rows. Otherwise it resolves the cell from the row's
     * InputSet.
     */
    public Object getCellValue(int rowIndex, int colIndex) {
        if (!ReportUtils.isValidIndex(rows, rowIndex)) {
            return null;
        }
        InputSet inone = (InputSet) rows.get(rowIndex);

        return resolveCell(inone, colIndex);

    }

    /**
     * Resolves a data-column cell in which visible extra columns come before the rank columns.
     * Each extra column's code is read from its spec's getWidth(): codes 0 to 3 give the page's
     * rank values, 4 the row input's value and 5 the query's priority. Rows whose sources do not
     * have the expected types give null through the ClassCastException catch.
     */
    public Object resolveCell(InputSet inone, int colIndex) {
        if (!hasExtraColumns()) {
            return getRankCell(inone, colIndex);
        }

        ColumnSpec[] specs = seView.getVisibleColumns();
        if (specs == null || specs.length <= 0 || colIndex >= specs.length) {
            return getRankCell(inone, colIndex);
        }

        if (inone == null) {
            return null;
        }

        // Input mode 2 takes the page from the column input. Other modes take it from the row
        // input.
        int searchEngineMode = 0;
        if (getRankColumnCount() == 2) {
            searchEngineMode = 1;
        }

        int queryMode = 0;
        if (getRankColumnCount() == 1) {
            queryMode = 1;
        }

        DomainPage page = null;
        Query query = null;


        try {
            if (searchEngineMode == 0) {
                page = (DomainPage) inone.getRowInput().getSource();
            } else {
                page = (DomainPage) inone.getInput().getSource();
            }



            int column = specs[colIndex].getWidth();


            Integer p;
            switch (column) {
                case 0:
                    return page.GetGooglePageRank();
                case 1:
                    return page.GetAlexaPageRank();
                case 2:
                    return page.GetMozPageRank();
                case 3:
                    return page.GetDomainMozRank();

                // Code 4 has no value in mode 2. Mode 1 reads a ValueRow and mode 0 a QueryRow
                // from the row input.
                case 4:
                    if (searchEngineMode != 0) {
                        return null;
                    }
                    if (queryMode != 0) {
                        ValueRow tvalue = (ValueRow) inone.getRowInput();
                        return tvalue.getValue();
                    } else {
                        QueryRow qrow = (QueryRow) inone.getRowInput();
                        return qrow.getValue();
                    }
                // A missing query gives a null priority instead of an exception.
                case 5:
                    if (queryMode == 0) {
                        query = (Query) inone.getRowInput().getSource();
                    } else {
                        query = (Query) inone.getInput().getSource();
                    }
                    p = (query == null) ? null : Integer.valueOf(query.GetPriority());
                    return p;
                default:
                    return null;
            }
        } catch (ClassCastException cce)  {
            return null;
        }
    }

    /**
     * Shifts the index past the extra columns into the row's rank array. For example, with 2
     * extras, column 4 reads rank 2. An index outside the array gives null.
     */
    private Object getRankCell(InputSet inone, int colIndex) {
        if(hasExtraColumns()){
            colIndex -= getExtraColumnCount();
       }
         OverviewRankData data = null;
         OverviewRankData[] rankData = inone.getRankData();
         if (colIndex >= 0 && colIndex < rankData.length) {
             data = rankData[colIndex];
         }
         return data;
    }

    /**
     * Returns the extra column's name, or null when there are no extra columns or the index lies
     * beyond them, so the caller falls back to entry headers.
     */
    private String getExtraColumnTitle(int priorityIndex) {
        if (!hasExtraColumns()) {
            return null;
        }
        ColumnSpec[] specs = seView.getVisibleColumns();
        if (specs == null || specs.length <= 0 || priorityIndex >= specs.length) {
            return null;
        }
        return specs[priorityIndex].getName();
    }


    /**
     * Drives renderer choice for data columns. Codes 0 and 1 map to integer PageRank subtypes and
     * codes 2 and 3 to the float subtype, all drawn by the number renderer. Codes 4 and 5 map to
     * Object, which the priority renderer draws. Anything else is treated as rank data.
     */
    public Class getColumnClass(int colIndex) {
        if (!hasExtraColumns()) {
            return OverviewRankData.class;
        }

        ColumnSpec[] specs = seView.getVisibleColumns();
        if (specs == null || specs.length <= 0 || colIndex >= specs.length) {
            return OverviewRankData.class;
        }

        int column = specs[colIndex].getWidth();
        switch (column) {
            case 0:
                return GoogleRank.class;
            case 1:
                return AlexaRank.class;
            case 2:
            case 3:
                return MozRank.class;
            case 4:
            case 5:
                return Object.class;
            default:
                break;
        }
        return OverviewRankData.class;
    }

    /**
     * Returns the title for the current input index: the engine title in mode 0, the query title
     * in mode 1 and the URL title in mode 2, or null for other values.
     */
    public String getTitle() {
        switch (overviewModel.getInputIndex()) {
            case 0:
                return seTitle;
            case 1:
                return queryTitle;
            case 2:
                return crUrl;
            default:
        }
        return null;
    }

    /**
     * Lazily creates one comparator shared by every call to loadSearchEngineIds.
     */
    private static SearchEngineComparator getSearchEngineComparator(){
        if(inputSorter == null){
            inputSorter = new SearchEngineComparator();
        }
        return inputSorter;
    }

    /**
     * An immutable pair of ints.
     */
    static class IntPair {
        private int first;
        private int second;

        public IntPair(int first, int second) {
            this.first = first;
            this.second = second;
        }

        public int getFirst() {
            return first;
        }

        public int getSecond() {
            return second;
        }
    }

    /**
     * Gives the title for the other axis, which depends on both the search-engine flag and the
     * input index. For example, a search-engine panel in mode 1 gets the engine title, and a
     * non-search panel in mode 2 gets the same.
     */
    public String getTitleForMode() {
        if (isSearchEngine) {
            switch (overviewModel.getInputIndex()) {
                case 0:
                    return queryTitle;
                case 1:
                    return seTitle;
                case 2:
                    return queryTitle;
                default:
            }
        } else {
            switch (overviewModel.getInputIndex()) {
                case 0:
                    return crUrl;
                case 1:
                    return crUrl;
                case 2:
                    return seTitle;
                default:
            }
        }
        return null;
    }

    private static SearchEngineComparator inputSorter;
    private CompetitionResultSet competitionResults;

    /**
     * Resetting to -1 makes the next refreshIfChanged treat any real selection ID as a change.
     */
    public void resetSortPosition() {
        lastSelectedPosition = -1;
    }

    public OverviewRankComparator getSortState() {
        return sortState;
    }

    /**
     * Popup triggers arrive on press on some platforms and on release on others, so both are
     * checked. Single clicks are ignored, and any multi-click goes to handleCellClick.
     */
    private class PopupMouseListener extends MouseAdapter {
        @Override
        public void mousePressed(MouseEvent ev) {
            handlePopup(ev);
        }

        @Override
        public void mouseReleased(MouseEvent ev) {
            handlePopup(ev);
        }

        @Override
        public void mouseClicked(MouseEvent ev) {
            if (ev.getClickCount() == 1) {
                return;
            }
            handleCellClick(ev);
        }

        /**
         * The clicked cell is selected before the menu is built, so the menu acts on it. A rank
         * column past the extras gets a show-position item. With auto-resize off the width menu is
         * added, and with categories shown the expand and collapse items. No menu appears when
         * none of these apply.
         */
        private void handlePopup(MouseEvent e) {
            if (!e.isPopupTrigger()) {
                return;
            }

            int row = activeTable.rowAtPoint(e.getPoint());
            int column = activeTable.columnAtPoint(e.getPoint());
            activeTable.changeSelection(row, column, false, false);
            int col = activeTable.ColumnAtPoint(e);



            JPopupMenu popup = null;
            if (col >= 2) {
                boolean justPopup = false;
                if(!hasExtraColumns()){
                    justPopup = true;
                } else {
                    // After removing the two fixed columns, the column must lie past the extras to
                    // be a rank column.
                    col -= 2;
                    if(col >= getExtraColumnCount()){
                        justPopup = true;
                    }
                }
                if(justPopup){
                    JMenuItem pageItem2 = new JMenuItem(new OpenPositionAction(e));
                    popup = new JPopupMenu();
                    popup.add(pageItem2);
                }
            }

            if(activeTable.getAutoResizeMode() != JTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS){
                if (popup == null) {
                    popup = new JPopupMenu();
                }
                if(col >= 2){
                    popup.addSeparator();
                }

                popup.add(columnWidthResizer.getMenu());
            }

            if(seView.isShowCategoriesChecked()){
                if (popup == null) {
                    popup = new JPopupMenu();
                } else {
                    popup.addSeparator();
                }
                popup.add(new ExpandAllAction());
                popup.add(new CollapseAllAction());

            }

            if (popup != null) {
                popup.show(e.getComponent(), e.getX(), e.getY());
            }
        }
    }

    /**
     * Keeps the mouse event that opened the popup, so the action later opens the position at that
     * same point.
     */
    private class OpenPositionAction extends AbstractAction {
        MouseEvent mEvent;


        public OpenPositionAction(MouseEvent e) {
            putValue(AbstractAction.NAME, LocalizedStrings.getString(bundle, "show.position"));

            mEvent = e;
        }

        public void actionPerformed(ActionEvent e) {
            handleCellClick(mEvent);
        }
    }

    /**
     * Centers header text with any icon on its left. Only the current sort column shows an icon,
     * and column 1 never does. The tooltip repeats the header text, which helps when narrow
     * columns cut it off.
     */
    class HeaderRenderer extends DefaultTableCellRenderer {

        public HeaderRenderer() {
            setHorizontalAlignment(CENTER);
            setHorizontalTextPosition(LEFT);
            // Icons are loaded from the system class loader once and shared through the static
            // fields.
            if (upIcon == null) {
                URL iconURL = ClassLoader.getSystemResource("com/evdevel/ui/images/upchange.gif");
                upIcon = new ImageIcon(iconURL);
            }
            if (downIcon == null) {
                URL iconURL = ClassLoader.getSystemResource("com/evdevel/ui/images/downchange.png");
                downIcon = new ImageIcon(iconURL);
            }
        }


        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            JTableHeader header = table.getTableHeader();
            setForeground(header.getForeground());
            setBackground(header.getBackground());
            int ourCol = column;

            OverviewRankComparator rankComparator = sortState;
            if (rankComparator != null) {

                if (ourCol == 1) {
                    setIcon(null);
                } else {
                    if (ourCol != rankComparator.getSortColumn()) {
                        setIcon(null);
                    } else {
                        setIcon(GetImageIcon(ourCol));
                    }
                }
            }

            if (value == null)
                setText("");
            else
                setText(value.toString());

            setBorder(UIManager.getBorder("TableHeader.cellBorder"));

            setToolTipText(getText());

            return this;
        }


        /**
         * A change sort, which a non-left click sets, shows up and down arrows on any column
         * except 0. Other sorts show the goto icon when ascending and the OK icon when descending.
         */
        private ImageIcon GetImageIcon(int col) {
            OverviewRankComparator rankComparator = sortState;
            if (rankComparator == null) {
                return null;
            }
            ImageIcon image = null;

            if (rankComparator.isFiltered() && col != 0 ) {
                if (rankComparator.isAscending()) {
                    image = upIcon;
                } else
                    image = downIcon;
            } else {
                if (rankComparator.isAscending()) {
                    image = UserInterface.getGotoIcon();
                } else {
                    image = UserInterface.getOkIcon();
                }
            }
            return image;

        }
    }


    /**
     * The header tooltip is updated only when the pointer moves onto another column. It shows the
     * column identifier, or nothing when that is null.
     */
    static class HeaderTooltipListener extends MouseMotionAdapter {
        private TableColumn lastColumn;

        @Override
        public void mouseMoved(MouseEvent evt) {
            JTableHeader header = (JTableHeader) evt.getSource();
            TableColumnModel columnModel = header.getTable().getColumnModel();
            int column = columnModel.getColumnIndexAtX(evt.getX());
            if (column < 0 || column >= columnModel.getColumnCount()) {
                return;
            }
            TableColumn tableColumn = columnModel.getColumn(column);

            if (tableColumn != lastColumn) {
                Object identifier = tableColumn.getIdentifier();

                String tooltip = null;
                if (identifier != null)
                    tooltip = identifier.toString();

                header.setToolTipText(tooltip);
                lastColumn = tableColumn;
            }
        }
    }

    /**
     * Sorts the rows by the clicked header. A left click sorts by value and any other button sets
     * the change sort. The sort key comes from the first entry matching the column, and the sort
     * runs in place over the grouped lists or the flat rows.
     */
    class TreeHeaderListener implements HeaderClickListener {

        public void headerClicked(HeaderEvent e) {
            int column = e.getColumn();
            // Column 1 is the second fixed column and is not sortable, matching the fallback in
            // applySortState.
            if (column == 1) {
                return;
            }
            boolean leftButton = e.getMouseEvent().getButton() == MouseEvent.BUTTON1;
            if (rows == null) {
                return;
            }

            activeTable.getTableHeader().repaint();


            if (sortState == null) {
                return;
            }


            sortState.sortBy(column);
            // The entry index subtracts the fixed columns, the extras and the comparator's column
            // count, and is clamped at 0. For example, column 6 with 1 extra and a count of 1
            // gives 2.
            int entitiesIndex = column - 2 - getExtraColumnCount() - sortState.getColumnCount();
            if (entitiesIndex < 0) {
                entitiesIndex = 0;
            }
            RowSource firstEntry = rowStore.getFirstEntry(entitiesIndex);
            String sortKey = firstEntry.toString();
            sortState.setSortKey(sortKey);

            sortState.setFiltered(!leftButton);

            try {
                // Category lists are sorted in place inside groupedRows. A sort failure is logged
                // at FINE level, and the tables are still refreshed.
                if(seView.isShowCategoriesChecked()){
                    for (Iterator iterator = groupedRows.values().iterator(); iterator.hasNext(); ) {
                        ArrayList categoryRows = (ArrayList) iterator.next();
                        if(categoryRows == null){
                            continue;
                        }
                        Collections.sort(categoryRows, sortState);
                    }
                } else {
                    Collections.sort(rows, sortState);
                }
            } catch (Exception ex) {
                AbstractApplication.log(Level.FINE, "Exception sorting the array!", ex);
            }

            // The flat model is notified, while the tree side gets reloaded categories and a new
            // adapter. Widths are then restored because resetting the model rebuilds the columns.
            tableModel.fireTableDataChanged();
            treeModel.loadCategories(groupedRows);
            OverviewReportTreeTableModelAdapter treeTableModelAdapter = new OverviewReportTreeTableModelAdapter(treeModel, treeTableView.getTree(), self());
            treeTable.SetModel(treeModel, treeTableModelAdapter);
            treeTableView.expandAllNodes();
            restoreColumnWidths();
        }
    }

    private class ColumnWidthResizer extends ColumnResizeMenu {
        /**
         * The preset mode is read from and written to project storage under resizeModeKey plus the
         * search-engine flag, with 2 as the default. Each menu choice applies its preset to the
         * active table.
         */
        @Override
        public void onResize() {
            setMode(((ProjectStorage) getProject().GetProjectStorage()).getIntPreference(resizeModeKey + isSearchEngine, 2));
        }

        @Override
        public void onRefresh() {
            ProjectStorage storage = (ProjectStorage) getProject().GetProjectStorage();
            storage.setIntPreference(resizeModeKey + isSearchEngine, getMode());
        }

        @Override
        protected void onFitSelected() {
            applyColumnWidths(0, activeTable);
        }

        @Override
        protected void onLargeSelected() {
            applyColumnWidths(1, activeTable);
        }

        @Override
        protected void onMediumSelected() {
            applyColumnWidths(2, activeTable);
        }

        @Override
        protected void onSmallSelected() {
            applyColumnWidths(3, activeTable);
        }

        /**
         * Sets every data column, offset past the fixed columns, to the preset width: 200 for type
         * 1, 100 for type 2 and 60 for type 3. Type 0 fits the header text. The matching menu item
         * is ticked. The gain/loss table is notified so its columns follow.
         */
        public void applyColumnWidths(int type, AbstractFixedColumnsTable table) {
            Font tableFont = table.getTableHeader().getFont();
            int columnCount = table.getColumnCount();
            int fixedCount = table.GetFixedColumnCount();
            for (int i = 0; i < columnCount; i++) {
                int width = 200;
                switch (type) {
                    case 0:
                        // fit the header text
                        String title = table.getColumnName(i);
                        // The header text width plus 20 pixels of padding. For example, a title
                        // measured at 30 pixels gives 50.
                        width = table.getTableHeader().getFontMetrics(tableFont).stringWidth(title) + 20;
                        setCheckedItems(true, false, false, false);
                        break;
                    case 1:
                        width = 200;
                        setCheckedItems(false, false, false, true);
                        break;
                    case 2:
                        width = 100;
                        setCheckedItems(false, false, true, false);
                        break;
                    case 3:
                        width = 60;
                        setCheckedItems(false, true, false, false);
                        break;
                    default:
                }
                table.SetColumnWidth(i + fixedCount, width);
            }
            table.repaint();
            netGainLossTable.NotifyModel();
        }
    }

    /**
     * Expands every node while keeping the selected path selected, by looking up its new row after
     * the expansion.
     */
    private class ExpandAllAction extends AbstractAction{

        public ExpandAllAction() {
            putValue(AbstractAction.NAME, LocalizedStrings.getString(Application.getResourceBundle(), "expand"));

        }

        public void actionPerformed(ActionEvent e) {
            if(treeTableView == null){
                return;
            }
            treeTableView.SetExpandColumnsStatus(true);
            // The path is captured before expanding, because row numbers shift once nodes open.
            TreePath path = treeTableView.getTree().getSelectionPath();
            treeTableView.expandAllNodes();
            int row = treeTableView.getTree().getRowForPath(path);
            treeTableView.getSelectionModel().setSelectionInterval(row, row);
            treeTableView.repaint();

        }
    }

    /**
     * Collapses every node and reselects the row where the previously selected path now sits.
     */
    private class CollapseAllAction extends AbstractAction{

        public CollapseAllAction() {
            putValue(AbstractAction.NAME, LocalizedStrings.getString(Application.getResourceBundle(), "collapse"));

        }

        public void actionPerformed(ActionEvent e) {
            if(treeTableView == null){
                return;
            }
            TreePath path = treeTableView.getTree().getSelectionPath();
            treeTableView.CollapseAllNodes();
            int row = treeTableView.getTree().getRowForPath(path);
            treeTableView.getSelectionModel().setSelectionInterval(row, row);
            treeTableView.repaint();
        }
    }

    /**
     * Renders the Object-class extra columns, such as priority, as centered text. Placeholder and
     * null cells are blank. Unselected rows have black text on white, or on alternating colors
     * when that preference is on.
     */
    private class PriorityCompetitionRenderer extends DefaultTableCellRenderer {
        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
            setHorizontalAlignment(CENTER);
            if(value == null || value == OverviewTreeTableModel.PLACEHOLDER_VALUE){
                setText("");
            } else {
                setText(value.toString());
            }
            if (isSelected) {
                setBackground(table.getSelectionBackground());
                setForeground(table.getSelectionForeground());
            } else {
                setBackground(table.getBackground());
                setForeground(Color.BLACK);
                // Even rows get the white color and odd rows the alternate one, matching the
                // number renderer's striping.
                if (ReportPreferencesPanel.isUseAlternateColor()) {
                    setBackground((row % 2 == 0)
                            ? ReportPreferencesPanel.whiteColor
                            : ReportPreferencesPanel.getAlternateColor());
                } else {
                    setBackground(ReportPreferencesPanel.whiteColor);
                }
            }
            return this;
        }
    }


}
