/*
 * Lets the user pick which of a project's report templates use one header/footer template, and
 * writes the changes back to application storage. Each report becomes a TemplateRow in a
 * two-column table whose model is sorted by a single RowComparator. The same comparator drives the
 * header sort icons and is saved and restored with the column widths. Row toggles (by click, or
 * the select-all, deselect-all and invert actions) only change the rows in memory. applyChanges
 * compares each row with the report's stored header/footer, saves only the reports that differ,
 * stores the view settings and hides the dialog.
 */
package com.evdevel.ui;

import com.evdevel.AbstractApplication;
import com.evdevel.ReportSettings;
import com.evdevel.project.AbstractProject;
import com.evdevel.settings2.AbstractReportTemplate;
import com.evdevel.settings2.CompanyInfo;
import com.evdevel.util.LocalizedStrings;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

public class AssignHeaderFooterTemplateDialog {

    private static final ResourceBundle bundle = AbstractApplication
            .getResourceBundle();

    private JDialog dialog;

    /**
     * The header/footer being assigned; the constructor and setTemplate reject null, so every
     * method may dereference it. Its id decides which reports count as assigned and its name is
     * what checked rows display.
     */
    protected CompanyInfo template;

    private JTable table;

    /**
     * Shared by the table model (row order), HeaderRenderer (sort icon) and
     * restoreSettings/saveSettings (persisted column and direction).
     */
    private RowComparator rowComparator;

    private JButton multipleSelectButton;

    private JPopupMenu selectionMenu;

    private JButton assignTemplateButton;

    private JButton cancelButton;

    private AbstractProject project;

    private JLabel templateLabel;

    /**
     * Used as a prefix: the column index is appended, giving keys such as
     * "AssignHeaderFooterTemplateDialog.kColumnWidth0" and "...kColumnWidth1".
     */
    private static final String columnWidthKey = "AssignHeaderFooterTemplateDialog.kColumnWidth";

    private static final String comparatorCriteriaKey = "AssignHeaderFooterTemplateDialog.kComparatorCriteria";

    private static final int defaultSortColumn = 0;

    private static final String comparatorOrderKey = "AssignHeaderFooterTemplateDialog.kComparatorOrder";

    private static final boolean defaultAscending = true;

    public AssignHeaderFooterTemplateDialog(Dialog owner, CompanyInfo template,
            AbstractProject project) {

        // Rejected here because toRow, the label and the selection handlers all call
        // template.getId() or template.getName() without a null check.
        if (template == null)
            throw new IllegalArgumentException(
                    "Header and footer template cannot be null");
        this.project = project;
        String title = LocalizedStrings.getString(bundle,
                "assign.headerfooter.dialog.title");

        // Modal dialog whose window-event hook reloads the stored sort and column widths before
        // each window event is passed on.
        dialog = new JDialog(owner, title, true) {

            protected void processWindowEvent(WindowEvent e) {
                restoreSettings();
                super.processWindowEvent(e);
            }
        };

        this.template = template;

        // layoutContent must run first: it creates table and rowComparator, which restoreSettings
        // reads. The table starts empty; rows are loaded only by setTemplate.
        layoutContent();

        restoreSettings();

    }

    public void show() {
        // pack lays out the children, then the fixed 400x300 size replaces the packed size.
        dialog.pack();
        dialog.setSize(new Dimension(400, 300));
        dialog.setLocationRelativeTo(dialog.getParent());
        // The dialog is modal, so this call blocks until hide() makes it invisible.
        dialog.setVisible(true);
    }

    /**
     * Replaces the target template and rebuilds every row, because each row's checked state comes
     * from comparing its report's header/footer id with this template's id.
     */
    public void setTemplate(CompanyInfo template) {
        if (template == null)
            throw new IllegalArgumentException(
                    "Header and footer template cannot be null");

        this.template = template;
        createTemplateLabel();

        TemplatesTableModel model = (TemplatesTableModel) table.getModel();
        // SetRows treats the null that buildRows returns for no reports as an empty list, and
        // sorts the rows with the current comparator.
        model.SetRows(buildRows());
        model.fireTableDataChanged();
    }

    public CompanyInfo getTemplate() {
        return template;
    }

    public void hide() {
        dialog.setVisible(false);
    }

    /**
     * Returns null for a null project, which buildRows treats as having no reports.
     */
    protected Collection getProjectReports(AbstractProject p) {
        if (p == null)
            return null;
        return p.GetReportTemplates();
    }

    /**
     * Builds the initial row: a report whose header/footer id equals the template id starts
     * checked, and one with no header/footer starts unchecked with no name, shown as the n.a.
     * text.
     */
    protected TemplateRow toRow(AbstractReportTemplate report) {
        CompanyInfo i = report.getHeaderFooter();
        String templateName = null;
        boolean selected = false;
        if (i != null) {
            templateName = i.getName();
            selected = i.getId() == template.getId();
        }
        // The trigger flag always starts false; the global flag comes from report.isMatched() and
        // only changes the row's label.
        return new TemplateRow(report, templateName, selected, false,
                report.isMatched());
    }

    /**
     * Reads the sort column (default 0) and direction (default ascending) into rowComparator, then
     * each column's preferred width. A column with no stored width keeps its current width as the
     * default.
     */
    private void restoreSettings() {
        ReportSettings storage = AbstractApplication
                .GetApplicationStorage();

        int sortColumn = storage.getInt(comparatorCriteriaKey,
                defaultSortColumn);
        boolean ascending = storage.getBoolean(comparatorOrderKey,
                defaultAscending);
        rowComparator.setSortColumn(sortColumn);
        rowComparator.setAscending(ascending);

        // restore column width
        JTableHeader header = table.getTableHeader();
        int modelIndex;
        int colCount = header.getColumnModel().getColumnCount();
        for (int i = 0; i < colCount; i++) {
            String key = columnWidthKey + i;
            TableColumn column = header.getColumnModel().getColumn(i);
            int defaultWidth = column.getWidth();
            int value = storage.getInt(key, defaultWidth);
            column.setPreferredWidth(value);
        }
    }

    /**
     * Writes the current sort state and the actual width of every column. Only applyChanges calls
     * this, so cancelling leaves the stored values untouched.
     */
    private void saveSettings() {
        ReportSettings storage = AbstractApplication
                .GetApplicationStorage();

        // do not check for value change; just write them there.
        storage.setInt(comparatorCriteriaKey, rowComparator.getSortColumn());
        storage.setBoolean(comparatorOrderKey, rowComparator.isAscending());

        // save column widths
        JTableHeader header = table.getTableHeader();
        int colCount = header.getColumnModel().getColumnCount();
        for (int i = 0; i < colCount; i++) {
            String key = columnWidthKey + i;
            TableColumn column = header.getColumnModel().getColumn(i);
            int value = column.getWidth();
            storage.setInt(key, value);
        }
    }

    /**
     * Creates the label on first use and only updates its text later, so setTemplate can refresh
     * the text of the label already placed in the header panel.
     */
    private JLabel createTemplateLabel() {
        if (templateLabel == null) {
            templateLabel = new JLabel(LocalizedStrings.format(bundle,
                    "assign.headerfooter.template.template.to", template.getName()));
        } else {
            templateLabel.setText(LocalizedStrings.format(bundle,
                    "assign.headerfooter.template.template.to", template.getName()));
        }

        return templateLabel;
    }

    /**
     * Header label on top, table in the center, selection and action buttons at the bottom.
     */
    private void layoutContent() {
        JPanel contentPane = (JPanel) dialog.getContentPane();
        contentPane.setLayout(new BorderLayout());

        contentPane.add(createHeaderPanel(), BorderLayout.NORTH);
        contentPane.add(createTablePanel(), BorderLayout.CENTER);
        contentPane.add(createFooterPanel(), BorderLayout.SOUTH);
    }

    private Component createHeaderPanel() {
        JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        panel.setBorder(BorderFactory.createEmptyBorder(3, 1, 3, 0));
        templateLabel = createTemplateLabel();
        panel.add(templateLabel);
        return panel;
    }

    private Component createFooterPanel() {
        JPanel panel = new JPanel(new BorderLayout());
        panel.add(createMultiSelectPanel(), BorderLayout.WEST);
        panel.add(createActionButtons(), BorderLayout.EAST);
        return panel;

    }

    private Component createActionButtons() {
        JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT));

        assignTemplateButton = new JButton(LocalizedStrings.getString(bundle,
                "assign.headerfooter.template"));
        assignTemplateButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                applyChanges();
            }
        });

        cancelButton = new JButton(LocalizedStrings.getString(bundle,
                "button.cancel"));
        // Cancel restores the stored sort and widths and hides the dialog; row toggles are not
        // saved because applyChanges does not run.
        cancelButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                restoreSettings();
                hide();
            }
        });

        panel.add(assignTemplateButton);
        panel.add(cancelButton);
        return panel;
    }

    private Component createMultiSelectPanel() {
        JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        multipleSelectButton = new JButton(LocalizedStrings.getString(bundle,
                "multiple.selection"));
        multipleSelectButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // The popup is built on the first click and reused for every later click.
                if (selectionMenu == null) {
                    selectionMenu = new JPopupMenu();
                    selectionMenu.add(new SelectAllAction());
                    selectionMenu.add(new DeselectAllAction());
                    selectionMenu.add(new InvertSelectionAction());
                }
                JComponent component = (JComponent) e.getSource();
                selectionMenu.show(component, component.getX(), component.getY());

            }
        });

        panel.add(multipleSelectButton);
        return panel;
    }

    /**
     * Returns null instead of an empty list when there is no project or it has no reports; callers
     * must accept null.
     */
    private ArrayList buildRows() {
        ArrayList rows = null;
        Collection items = getProjectReports(project);
        if (items != null) {
            for (Iterator it = items.iterator(); it.hasNext();) {
                if (rows == null)
                    rows = new ArrayList();
                rows.add(toRow((AbstractReportTemplate) it.next()));
            }
        }
        return rows;
    }

    private Component createTablePanel() {
        // create the table
        table = new JTable(new TemplatesTableModel(null));
        table.addMouseListener(new TableBodyClickListener());
        // TemplatesTableModel reports TemplateRow.rowClass for every column, so this renderer
        // draws both columns.
        table.setDefaultRenderer(TemplateRow.rowClass,
                new TemplateCellRenderer());

        rowComparator = new RowComparator();
        JTableHeader header = table.getTableHeader();
        header.setDefaultRenderer(new HeaderRenderer());
        header.addMouseListener(new HeaderClickListener());

        return new CustomScrollPane(table);
    }

    /**
     * Flips every row. A newly checked row shows this template's name. A newly unchecked row that
     * was showing it falls back to the report's stored header/footer name, or to no name when
     * there is none or the stored one is this template.
     */
    private void invertSelection() {
        TemplatesTableModel model = (TemplatesTableModel) table
                .getModel();
        Collection rows = model.getRows();
        for (Iterator it = rows.iterator(); it.hasNext();) {
            TemplateRow row = (TemplateRow) it.next();
            row.setSelected(!row.isSelected());
            if (row.isSelected()) {
                row.setTemplateName(template.getName());
            } else {
                if (template.getName().equals(
                        row.getTemplateName())) {
                    CompanyInfo hft = row.getReport()
                            .getHeaderFooter();
                    if (hft != null) {
                        if (hft.getId() == template.getId())
                            row.setTemplateName(null);
                        else
                            row.setTemplateName(hft.getName());
                    } else {
                        row.setTemplateName(null);
                    }
                }
            }
        }
        model.fireTableDataChanged();
    }

    /**
     * Draws header cells with the sort icon on the column that rowComparator sorts.
     */
    private class HeaderRenderer extends DefaultTableCellRenderer {

        public HeaderRenderer() {
            setBorder(UIManager.getBorder("TableHeader.cellBorder"));
            setHorizontalAlignment(SwingConstants.CENTER);
            setHorizontalTextPosition(SwingConstants.LEFT);
        }

        public Component getTableCellRendererComponent(JTable table,
                Object value, boolean isSelected, // deliberately unused
                boolean hasFocus, // deliberately unused
                int row, int column) {
            int columnModelIndex = ConvertColumnIndexToModel(table, column);
            // For a column that cannot be mapped, the renderer is returned without updating its
            // text or icon.
            if (columnModelIndex == -1)
                return this;

            setText(value.toString());
            setFont(table.getTableHeader().getFont());
            // Ascending order shows the OK icon and descending order shows the goto icon.
            if (columnModelIndex == rowComparator.getSortColumn()) {
                if (rowComparator.isAscending())
                    setIcon(AbstractUserInterface.getOkIcon());
                else
                    setIcon(AbstractUserInterface.getGotoIcon());
            } else
                setIcon(null);
            return this;
        }

        /**
         * Returns -1 for a null table, a negative index or an index the column model rejects, so
         * the renderer never throws.
         */
        private int ConvertColumnIndexToModel(JTable table, int index) {
            if (table == null || index < 0)
                return -1;
            try {
                return table.convertColumnIndexToModel(index);
            } catch (ArrayIndexOutOfBoundsException ex) {
                return -1;
            }
        }
    }

    /**
     * Orders TemplateRow objects by sortColumn (0 means the report label, anything else means the
     * assigned template name). The result is negated for descending order.
     */
    private static class RowComparator implements Comparator {

        private int sortColumn = defaultSortColumn;

        private boolean ascending = defaultAscending;

        public RowComparator() {
            super();
        }

        public void setSortColumn(int column) {
            this.sortColumn = column;
        }

        public int getSortColumn() {
            return sortColumn;
        }

        public void setAscending(boolean ascending) {
            this.ascending = ascending;
        }

        public boolean isAscending() {
            return ascending;
        }

        public int compare(Object source, Object target) {
            TemplateRow sr = (TemplateRow) source;
            TemplateRow tr = (TemplateRow) target;

            int adj = (ascending ? 1 : -1);
            int result = 0;

            // Sort by template names
            if (sortColumn == 0) {
                result = sr.buildLabel().compareToIgnoreCase(tr.buildLabel());
            } else {
                // Ascending order puts rows without a template name before named rows, then
                // compares names without regard to case.
                String a = sr.getTemplateName();
                String b = tr.getTemplateName();
                if (a == null && b != null) {
                    result = -1;
                } else if (a != null && b == null) {
                    result = 1;
                } else if (a == null && b == null) {
                    result = 0;
                } else {
                    if (a.equals(b)) {
                        result = 0;
                    } else {
                        result = a.compareToIgnoreCase(b);
                    }
                }
                // Ties go to the label only when the two names are different objects. Two null
                // names stay equal, while "abc" against a separate "ABC" falls back to comparing
                // labels.
                if (result == 0 && a != b) {
                    result = sr.buildLabel().compareToIgnoreCase(tr.buildLabel());
                }
            }
            return result * adj;

        }
    }

    /**
     * One JLabel and one JCheckBox are reused for every cell and refilled on each call, so nothing
     * set for one cell may be left stale for the next.
     */
    private static class TemplateCellRenderer implements TableCellRenderer {

        private JLabel label;

        private JCheckBox checkBox;

        private static final String notApplicableText = LocalizedStrings
                .getString(bundle, "n.a");

        public TemplateCellRenderer() {
            label = new JLabel();
            label.setOpaque(true);
            label.setBorder(BorderFactory.createEmptyBorder());

            checkBox = new JCheckBox();
        }

        public Component getTableCellRendererComponent(JTable table,
                Object value, boolean isSelected, boolean hasFocus, int row,
                int column) {

            TemplateRow tr = (TemplateRow) value;
            if (tr == null)
                return new JLabel();

            // View column 1 shows the assigned template name and every other column shows the
            // checkbox with the report label.
            if (column == 1) {
                return labelRenderer(table, tr, isSelected, hasFocus, row);
            } else {
                return checkBoxRenderer(table, tr, isSelected, hasFocus, row);
            }

        }

        private JCheckBox checkBoxRenderer(JTable table, TemplateRow tr,
                boolean isSelected, boolean hasFocus, int row) {
            AbstractReportTemplate r = tr.getReport();
            String label = tr.buildLabel();
            checkBox.setText(label);
            String basePath = r.getBasePath();
            // The tooltip is cleared for an empty or null base path so a value from an earlier row
            // is not kept.
            if (basePath != null && basePath.length() > 0)
                checkBox.setToolTipText(basePath);
            else
                checkBox.setToolTipText(null);
            checkBox.setSelected(tr.isSelected());

            if (isSelected) {
                checkBox.setForeground(table.getSelectionForeground());
                checkBox.setBackground(table.getSelectionBackground());
            } else {
                checkBox.setForeground(table.getForeground());
                checkBox.setBackground(table.getBackground());
            }
            return checkBox;
        }

        private JLabel labelRenderer(JTable table, TemplateRow tr,
                boolean isSelected, boolean hasFocus, int row) {

            String n = tr.getTemplateName();
            if (n != null) {
                label.setText(n);
            } else {
                // A row without a template name shows the localized n.a. text.
                label.setText(notApplicableText);
            }

            if (isSelected) {
                label.setForeground(table.getSelectionForeground());
                label.setBackground(table.getSelectionBackground());
            } else {
                label.setForeground(table.getForeground());
                label.setBackground(table.getBackground());
            }

            return label;
        }

    }

    /**
     * Holds the TemplateRow list; every cell value is the whole row, and the renderer picks what
     * to show by column.
     */
    private class TemplatesTableModel extends AbstractTableModel {

        private ArrayList mData;

        private String[] mColumns;

        public TemplatesTableModel(Collection rows) {
            super();
            SetRows(rows);

            mColumns = new String[2];
            mColumns[0] = LocalizedStrings.getString(bundle, "manager.templates");
            mColumns[1] = LocalizedStrings.getString(bundle,
                    "assigned.header.footer");
        }

        /**
         * Reuses the same list object, so collections returned earlier by getRows stay valid. Rows
         * are re-sorted after each load.
         */
        public void SetRows(Collection rows) {
            if (mData == null)
                mData = new ArrayList();
            else
                mData.clear();

            if (rows != null) {
                mData.addAll(rows);
            }

            Sort(rowComparator);
        }

        public boolean isCellEditable(int row, int column) {
            return false;
        }

        public void Sort(Comparator comparator) {
            if (comparator == null)
                return;
            Collections.sort(mData, comparator);
        }

        /**
         * Returns the live list; the selection handlers change rows in it directly and then fire a
         * data change.
         */
        public Collection getRows() {
            return mData;
        }

        public Class getColumnClass(int c) {
            return TemplateRow.rowClass;
        }

        public String getColumnName(int column) {
            return mColumns[column];
        }

        public int getColumnCount() {
            return mColumns.length;
        }

        public int getRowCount() {
            return mData.size();
        }

        public Object getValueAt(int row, int column) {
            // every column is rendered from the whole row object,
            // so the column can be ignored here
            return mData.get(row);
        }

    }

    /**
     * The three popup actions only set their localized name and call the shared selection methods.
     */
    private class SelectAllAction extends AbstractAction {

        public SelectAllAction() {
            putValue(AbstractAction.NAME, LocalizedStrings.getString(bundle,
                    "sel.all"));
        }

        public void actionPerformed(ActionEvent arg0) {
            setAllSelected(true);
        }

    }

    private class DeselectAllAction extends AbstractAction {

        public DeselectAllAction() {
            putValue(AbstractAction.NAME, LocalizedStrings.getString(bundle,
                    "reports.custom.deselect"));
        }

        public void actionPerformed(ActionEvent arg0) {
            setAllSelected(false);
        }

    }

    private class InvertSelectionAction extends AbstractAction {

        public InvertSelectionAction() {
            putValue(AbstractAction.NAME, LocalizedStrings.getString(bundle,
                    "sel.invert"));
        }

        public void actionPerformed(ActionEvent arg0) {
            invertSelection();
        }

    }

    /**
     * Checks or unchecks every row. On uncheck, a row showing this template's name falls back to
     * its report's stored header/footer name, or none. Unlike invertSelection, a stored
     * header/footer that is this template keeps its name here.
     */
    private void setAllSelected(boolean val) {
        TemplatesTableModel model = (TemplatesTableModel) table
                .getModel();
        Collection rows = model.getRows();
        TemplateRow row = null;
        for (Iterator it = rows.iterator(); it.hasNext();) {
            row = (TemplateRow) it.next();
            row.setSelected(val);
            if (val) {
                row.setTemplateName(template.getName());
            } else {
                if (template.getName().equals(
                        row.getTemplateName())) {
                    CompanyInfo hft = row.getReport()
                            .getHeaderFooter();
                    if (hft == null) {
                        row.setTemplateName(null);
                    } else {
                        row.setTemplateName(hft.getName());
                    }
                }
            }
        }
        model.fireTableDataChanged();
    }

    /**
     * For each row, sets the report's header/footer id to this template and marks it as in use
     * (checked) or not in use (unchecked). Example with template id 5: checked with stored id 5 is
     * skipped; checked with stored id 2 becomes id 5, in use; unchecked with stored id 5 becomes
     * id 5, not in use; unchecked with stored id 2 is skipped.
     */
    private void applyChanges() {
        TemplatesTableModel model = (TemplatesTableModel) table
                .getModel();
        ArrayList list = null;
        Collection rows = model.getRows();
        AbstractReportTemplate r = null;
        TemplateRow row;
        CompanyInfo currentHft;
        boolean applyAsGlobal = false;
        int templateIndex = template.getId();
        for (Iterator it = rows.iterator(); it.hasNext();) {
            row = (TemplateRow) it.next();
            // Reset on each pass because the variable is shared by every row in the loop.
            applyAsGlobal = false;
            if (row.isSelected()) {
                currentHft = row.getReport()
                        .getHeaderFooter();
                if (currentHft != null) {
                    if (currentHft.getId() == templateIndex) {
                        // nothing to do
                        continue;
                    }
                }
            } else {
                currentHft = row.getReport()
                        .getHeaderFooter();
                if (currentHft == null || currentHft.getId() != templateIndex) {
                    // nothing to do
                    continue;
                } else {
                    applyAsGlobal = true;
                }
            }

            r = row.getReport();
            r.setHfSetIdOnly(templateIndex);
            if (applyAsGlobal) {
                r.setUseHeaderFooter(false);
            } else {
                r.setUseHeaderFooter(true);
            }
            if (list == null)
                list = new ArrayList();
            list.add(r);

        }

        // Storage is written only when at least one report changed.
        if (list != null)
            AbstractApplication.GetApplicationStorage().saveReportTemplates(
                    project.GetID(), list);

        saveSettings();
        hide();
    }

    /**
     * One table row: the report, the template name to display, the checkbox state and two flags
     * that only affect the label.
     */
    public static class TemplateRow {

        /**
         * Gets TemplateRow.class by building an empty row; buildLabel allows a null report, so
         * this yields an empty label.
         */
        public static final Class rowClass = new TemplateRow(null, null, false,
                false, false).getClass();

        private AbstractReportTemplate report;

        private String templateName;

        private boolean selected;

        private boolean triggerAssigned;

        private boolean globalAssigned;

        /**
         * Label cache; it is cleared only when a flag that appears in the label changes, so
         * setTemplateName leaves it valid.
         */
        private String cachedLabel;

        public TemplateRow(AbstractReportTemplate report, String templateName,
                boolean selected, boolean triggerAssigned, boolean globalAssigned) {
            super();
            this.report = report;
            this.templateName = templateName;
            this.selected = selected;
            this.globalAssigned = globalAssigned;
            this.triggerAssigned = triggerAssigned;
            this.cachedLabel = buildLabel();
        }

        public void setSelected(boolean selected) {
            this.selected = selected;
        }

        public boolean isSelected() {
            return selected;
        }

        public void setTriggerAssigned(boolean triggerAssigned) {
            if (triggerAssigned != this.triggerAssigned) {
                cachedLabel = null;
            }
            this.triggerAssigned = triggerAssigned;
        }

        public boolean isTriggerAssigned() {
            return triggerAssigned;
        }

        public void setGlobalAssigned(boolean globalAssigned) {
            if (globalAssigned != this.globalAssigned) {
                cachedLabel = null;
            }
            this.globalAssigned = globalAssigned;
        }

        public boolean isGlobalAssigned() {
            return globalAssigned;
        }

        /**
         * Builds the report name plus the flags in parentheses, e.g. "Weekly ( <global text>
         * <trigger text> )", "Weekly ( <trigger text> )" or just "Weekly" when neither flag is
         * set.
         */
        public String buildLabel() {
            if (cachedLabel == null) {
                StringBuffer buffer = new StringBuffer(report != null ? report.getTemplateName() : "");
                boolean openParenthesis = false;
                if (isGlobalAssigned()) {
                    buffer.append(" ( ");
                    openParenthesis = true;
                    buffer.append(LocalizedStrings.getString(bundle,
                            "global.template"));
                }
                if (isTriggerAssigned()) {
                    if (openParenthesis) {
                        buffer.append(" ");
                    } else {
                        buffer.append(" ( ");
                        openParenthesis = true;
                    }
                    buffer.append(LocalizedStrings.getString(bundle,
                            "trigger.template"));
                }
                if (openParenthesis) {
                    buffer.append(" )");
                }
                cachedLabel = buffer.toString();
            }

            return cachedLabel;
        }

        public AbstractReportTemplate getReport() {
            return report;
        }

        public void setTemplateName(String templateName) {
            this.templateName = templateName;
        }

        public String getTemplateName() {
            return templateName;
        }

    };

    /**
     * Toggles a row's checkbox when the click leaves the selection in view column 0. The name
     * update matches invertSelection for one row.
     */
    private class TableBodyClickListener extends MouseAdapter {

        public void mouseClicked(MouseEvent evt) {
            int selectedColumn = table.getSelectedColumn();

            if (selectedColumn != 0)
                return;

            int row = table.getSelectedRow();
            // No row is selected, for example after a click below the last row.
            if (row == -1)
                return;

            TemplatesTableModel model = (TemplatesTableModel) table
                    .getModel();
            TemplateRow tr = (TemplateRow) model.getValueAt(row,
                    selectedColumn);
            if (tr == null)
                return;

            tr.setSelected(!tr.isSelected());
            if (tr.isSelected()) {
                tr.setTemplateName(template.getName());
            } else {
                if (template.getName().equals(
                        tr.getTemplateName())) {
                    CompanyInfo hft = tr.getReport()
                            .getHeaderFooter();
                    if (hft != null) {
                        if (hft.getId() == template.getId())
                            tr.setTemplateName(null);
                        else
                            tr.setTemplateName(hft.getName());
                    } else {
                        tr.setTemplateName(null);
                    }
                }
            }
            model.fireTableDataChanged();

        }
    }

    /**
     * Clicking a new column sorts it in ascending order; clicking the current sort column reverses
     * the order.
     */
    private class HeaderClickListener extends MouseAdapter {
        public void mouseClicked(MouseEvent evt) {
            int col = table.getColumnModel().getColumnIndexAtX(evt.getX());
            int modelIndex = table.convertColumnIndexToModel(col);

            // getColumnIndexAtX returns -1 outside every column, and convertColumnIndexToModel
            // passes that -1 through, so such clicks are ignored.
            if (evt.getClickCount() < 1 || modelIndex == -1) {

                return;
            }

            if (modelIndex != rowComparator.getSortColumn()) {
                rowComparator.setSortColumn(modelIndex);
                rowComparator.setAscending(true);
            } else {
                rowComparator.setAscending(!rowComparator.isAscending());
            }

            TemplatesTableModel model = (TemplatesTableModel) table
                    .getModel();
            // The rows are re-sorted in place, then the header is repainted so the sort icon
            // moves.
            model.Sort(rowComparator);
            model.fireTableDataChanged();

            table.getTableHeader().repaint();

        }
    };

}
