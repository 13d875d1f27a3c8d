/*
 * Builds a panel with a path drop-down above a sortable file table backed by FilesTableModel, for
 * browsing a remote listing. A listing arrives through showListing, which refills the model, adds
 * the "/" and ".." pseudo-entries when the path stack has more than one element, sorts the rows
 * and rebuilds the drop-down from the path stack. The path stack, the file list and the listing
 * calls come from AbstractFtpPanel and are shared by the inner listeners. A double-clicked folder
 * is pushed and listed, a path chosen in the drop-down replaces the stack, and a selected folder
 * waits in pendingFolder until getPathStack pushes it. The sort, the header click handler and the
 * header renderer all use one FileComparator.
 */
package com.evdevel.ftpbrowser.ui.table;

import com.evdevel.AbstractApplication;
import com.evdevel.ftpbrowser.ui.AbstractFtpPanel;
import com.evdevel.sorting.ColumnComparator;
import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.ui.CustomScrollPane;
import com.evdevel.ui.JCombo;
import com.evdevel.util.FileEntry;
import com.evdevel.util.LocalizedStrings;
import com.evdevel.util.RemoteTransport;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.UIManager;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;

public class FilesTableView extends AbstractFtpPanel {
    private JPanel panel;
    private JScrollPane scrollPane = null;
    private JTable table;
    private FilesTableModel model;
    private JLabel pathLabel = null;
    private JComboBox pathCombo = null;

    private ActionListener pathComboListener = new PathComboListener();
    /**
     * Set by showListing to the last drop-down entry; the combo listener starts a listing only
     * when the user picks a different index.
     */
    private int lastComboIndex = 0;
    /**
     * A folder or link row that is selected in the table but not opened. showListing clears it and
     * getPathStack uses it up.
     */
    private FileEntry pendingFolder = null;
    /**
     * The header renderer reads this same instance for the sort icon, and both sort calls use it,
     * so the icon stays in step with the row order.
     */
    private FileComparator comparator = new FileComparator();

    /**
     * Contruct the UI.
     */
    public FilesTableView(JDialog dialog, RemoteTransport ftp) {
        super();
        // dialog and ftpClient are not declared in this class, so they are inherited fields.
        this.dialog = dialog;
        this.ftpClient = ftp;

        panel = new JPanel(new GridBagLayout());

        // Setup the table.
        model = new FilesTableModel();
        table = new JTable(model);
        AbstractUserInterface.setupTable(table);
        table.setShowHorizontalLines(false);
        table.setShowVerticalLines(false);
        table.getTableHeader().addMouseListener(new HeaderClickListener());
        // The name column is the first sort column, set before the header renderer first reads it.
        comparator.setSortColumn(FilesTableModel.kNameIndex);
        table.getTableHeader().setDefaultRenderer(new HeaderRenderer(comparator));
        // Registers the renderer for the class of the name column, which is String, so it draws
        // each cell whose column class is String.
        table.setDefaultRenderer(model.getColumnClass(FilesTableModel.kNameIndex),
                                 new CellRenderer());
        table.addMouseListener(new RowClickListener());
        table.getSelectionModel().addListSelectionListener(new SelectionChangeListener());

        // Row 0 holds the label, which gets no spare width, and the combo beside it, which takes
        // all of it.
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.anchor = GridBagConstraints.NORTH;
        gbc.gridy = 0;
        gbc.gridx = 0;
        gbc.weightx = 0;

        // Setup the working directory row.
        String s = LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "ftpbrowser.working.directory.label");
        pathLabel = new JLabel(s);
        panel.add(pathLabel, gbc);
        gbc.gridx = 1;
        gbc.weightx = 1;
        pathCombo = new JCombo();
        pathCombo.setEditable(false);
        pathCombo.addActionListener(pathComboListener);
        panel.add(pathCombo, gbc);

        // Setup the table in a scroll pane.
        gbc.gridy++;
        // Row 1 holds the scroll pane, which spans both columns and takes all spare space in both
        // directions.
        gbc.gridx = 0;
        gbc.weightx = 1.0;
        gbc.weighty = 1.0;
        gbc.gridwidth = 2;
        gbc.fill = GridBagConstraints.BOTH;
        scrollPane = new CustomScrollPane(table);
        panel.add(scrollPane, gbc);
    }

    public JComponent getView() {
        // Returns the panel built in the constructor, not this object.
        return this.panel;
    }

    /**
     * Stores the path stack and reloads the listing.
     */
    public void showFiles(ArrayList pathStack) {
        // Keeps the caller's list itself, so clearView and the combo listener later change that
        // same list.
        this.pathStack = pathStack;
        reload();
    }

    /**
     * Shows the given files if the path and files are unchanged, otherwise starts listing the new path.
     */
    public void showFilesAndPaths(ArrayList pathStack, ArrayList files) {
        // The given files are shown only when the stored stack is non-null and equals the new one,
        // and the stored files equal the new ones. With equal stacks the middle clause is false,
        // so the file comparison decides. In every other case the new stack is stored and its path
        // string is listed again.
        if (((this.pathStack != null) &&
                this.pathStack.equals(pathStack)) &&
                ((!this.pathStack.equals(pathStack)) ||
                (this.files.equals(files)))) {
            
            this.pathStack = pathStack;
            this.files = files;
            
            showListing(this.files);
        } else {
            this.pathStack = pathStack;
            startListing(AbstractFtpPanel.pathToString(this.pathStack));
        }
    }

    /**
     * Shows the given files in the table and refreshes the path list.
     */
    public void showListing(ArrayList files) {
        // A null list leaves the table, the drop-down and pendingFolder unchanged.
        if (files == null) {
            return;
        }

        // Fill the table with the specified files.
        model.ClearContent();
        
        // Pseudo-entries are added only when the stack holds more than one element; the sort then
        // puts them first.
        if (pathStack.size() > 1) {
            model.AddRow(ROOT_FILE);
            model.AddRow(PARENT_FILE);
        }
        
        model.AddRows(files);
        model.Sort(comparator);
        // Needed because the add and sort calls on the model fire no events.
        model.fireTableDataChanged();

        // A folder selected in the old listing no longer applies.
        pendingFolder = null;
        
        // Refresh the drop down list.
        Object[] pathElements = buildPathList(pathStack).toArray();
        pathCombo.setModel(new DefaultComboBoxModel(pathElements));
        lastComboIndex = pathElements.length-1;
        // The listener is detached while the selection is set in code, so this setSelectedIndex
        // does not start another listing. Example: three path elements give lastComboIndex 2.
        pathCombo.removeActionListener(pathComboListener);
        pathCombo.setSelectedIndex(lastComboIndex);
        pathCombo.addActionListener(pathComboListener);
        pathCombo.repaint();
    }

    /**
     * Drops the last element of the path stack.
     */
    public void clearView() {
        // At least one element always stays, so a stack of one element is left unchanged.
        if (pathStack.size() > 1) {
            pathStack.remove(pathStack.size() - 1);
        }
    }

    /**
     * Returns the path stack, including the selected folder if any.
     */
    public ArrayList getPathStack() {
        // A folder that is selected but was not opened is pushed onto the stack here, once, and
        // is then no longer pending.
        if (pendingFolder != null) {
            pushPath(pendingFolder);
            pendingFolder = null;
        }
        return pathStack;
    }

    //  ****************************************
    //  Inner classes.
    //

    /**
     * Handles the selection events from the path drop-down list.
     */
    class PathComboListener implements ActionListener {

        public void actionPerformed(ActionEvent e) {
            JComboBox pathCombo = (JComboBox) e.getSource();
            int index = pathCombo.getSelectedIndex();
            // Choosing the entry that is already shown does nothing.
            if (lastComboIndex != index) {
                String s = (String) pathCombo.getSelectedItem();
                // The chosen path string is listed first, then the stack is reset and rebuilt from
                // that same string by parsePath.
                startListing(s);
                resetPath();
                pathStack.addAll(parsePath(s));
            }
        }
    }

    /**
     * Logic action to take when a row with the remote host's items is selected.
     */
    class SelectionChangeListener implements ListSelectionListener {

        public void valueChanged(ListSelectionEvent e) {
            // getSelectedRow gives -1 when nothing is selected, and GetRow turns that into null.
            int index = table.getSelectedRow();
            FilesTableModel model = (FilesTableModel) table.getModel();
            FileEntry item = model.GetRow(index);
            if (item != null) {
                // Only folders and links become pending; selecting a plain file leaves an earlier
                // pending folder in place.
                if (item.IsFolder() || item.IsSymbolicLink()) {
                    pendingFolder = item;
                }
            }
        }
    }

    /**
     * Logic action to perform when a row with the remote host's items is clicked.
     */
    class RowClickListener extends MouseAdapter {

        public void mouseClicked(MouseEvent e) {
            // Only unconsumed double clicks on the table itself are handled.
            if ((e.getSource().equals(table)) &&
                (e.getClickCount() == 2) &&
                (!e.isConsumed())) {

                // Clicks are ignored while a listing is still running.
                if (!isListingFinished()) {
                    return; // Dont't touch.
                }

                // Get the activation row from the event object.
                int row = table.rowAtPoint(e.getPoint());
                // rowAtPoint gives -1 outside the rows, which GetRow turns into null.
                FileEntry item = model.GetRow(row);
                if (item == null) {
                    return; // No item to be selected.
                }

                // Check if it is a (root) folder.
                String folder = item.GetName();
                // For "/", the stack is reset and createFolder("/") must succeed before "/" is
                // listed.
                if (folder.equals("/")) {
                    resetPath();
                    if (!createFolder("/")) {
                        return;
                    }
                    startListing("/");
                // Check if it is a (parent) folder.
                } else if (folder.equals("..")) {
                    // For "..", currentPath runs and then connect; if connect fails, nothing is
                    // reloaded.
                    currentPath();
                    if (!connect()) {
                        return;
                    }
                    reload();
                } else if ((item.IsFolder()) || (item.IsSymbolicLink())) {
                    // Any other folder or link is pushed and the path of the whole stack is
                    // listed; plain files are ignored.
                    pushPath(item);
                    startListing(AbstractFtpPanel.pathToString(pathStack));
                }
            }
        }
    }

    /**
     * Handles items rendering. 
     */
    class CellRenderer extends DefaultTableCellRenderer {

        public CellRenderer() {
            super();
        }

        public Component getTableCellRendererComponent(JTable table,
                                                       Object value,
                                                       boolean isSelected, 
                                                       boolean hasFocus, int row, int column) {
            //Reset the icon
            setIcon(null);

            if (table != null) {
                // The row is read from this view's model. Pseudo-entries get no icon, folders and
                // links get the folder icon, and all other entries get the file icon.
                FileEntry item = model.GetRow(row);
                if (item != null) {
                    if ((!item.GetName().equals("..")) &&
                        (!item.GetName().equals("/"))){
                        if((item.IsFolder()) || (item.IsSymbolicLink())) {
                            setIcon(AbstractFtpPanel.getFolderIcon());
                        } else {
                                setIcon(AbstractFtpPanel.getFileIcon());
                        }
                    }
                }
                // Colours are set on every call because this one component is reused to paint
                // every cell.
                setText((value == null) ? "" : value.toString());
                if (isSelected) {
                    setForeground(table.getSelectionForeground());
                    setBackground(table.getSelectionBackground());
                } else {
                    setForeground(table.getForeground());
                    setBackground(table.getBackground());
                }
            }
            return this;
        }
    }

    /**
     * Handles table headers rendering.
     */
    class HeaderRenderer extends DefaultTableCellRenderer {

        private ColumnComparator mComparator = null;

        public HeaderRenderer(ColumnComparator comparator) {
            super();
            mComparator = comparator;
            setHorizontalAlignment(CENTER);
            // Places the text to the left of the sort icon.
            setHorizontalTextPosition(LEFT);
        }

        public Component getTableCellRendererComponent(JTable table,
                                                       Object value,
                                                       boolean isSelected,
                                                       boolean hasFocus, int row, int column) {
            if (table != null) {
                JTableHeader header = table.getTableHeader();
                if (header != null) {
                    // Sets the header's minimum height to 20 each time a header cell is painted.
                    header.setMinimumSize(new Dimension(1, 20));
                    setForeground(header.getForeground());
                    setBackground(header.getBackground());
                    Font font = header.getFont();

                    // Only the current sort column shows an icon: the goto icon when ascending,
                    // the ok icon when descending.
                    if (column != mComparator.getSortColumn()) {
                        setIcon(null);
                    } else {
                        setIcon(mComparator.isAscending() ? AbstractUserInterface.getGotoIcon() : AbstractUserInterface.getOkIcon());
                    }

                    setFont(font);
                }
            }

            setText((value == null) ? "" : value.toString());
            setBorder(UIManager.getBorder("TableHeader.cellBorder"));

            return this;
        }
    }

    /**
     * Performs toggled comparisons between two objects inside a column.
     */
    class FileComparator extends ColumnComparator {

        protected int compareByColumn(
                Object o1,
                Object o2,
                int columnIndex,
                boolean isAscending) {
            FileEntry file1 = (FileEntry) o1;
            FileEntry file2 = (FileEntry) o2;

            // A pseudo-entry always sorts first, whatever the direction. This check runs before
            // the direction is applied, so it is never inverted. Two pseudo-entries compare equal.
            if (isPseudoEntry(file1)) {
                return isPseudoEntry(file2) ? 0 : -1;
            }
            if (isPseudoEntry(file2)) {
                return 1;
            }

            // Next, non-files sort before files in both directions, because this check also runs
            // before the direction is applied.
            if (file1.IsFile() && !file2.IsFile()) {
                return 1;
            }

            if (!file1.IsFile() && file2.IsFile()) {
                return -1;
            }

            // For the name column in ascending order, "b.txt" against "A.txt" gives a positive
            // value from compareToIgnoreCase, so b.txt comes after A.txt; descending order negates
            // it. An unknown column leaves 0, so such rows compare as equal.
            int response = 0;
            switch (columnIndex) {
                case FilesTableModel.kNameIndex:
                    response = file1.GetName().compareToIgnoreCase(file2.GetName());
                    break;

                case FilesTableModel.kSizeIndex:
                    response = Long.compare(file1.GetSize(), file2.GetSize());
                    break;

                case FilesTableModel.kTimestampIndex:
                    response = Long.compare(file1.GetTime(), file2.GetTime());
                    break;
            }
            return isAscending ? response : -response;
        }

        private boolean isPseudoEntry(FileEntry file) {
            String name = file.GetName();
            return (name != null) && (name.equals("/") || name.equals(".."));
        }
    }

    /**
     * Handles clicks on the table header.
     */
    class HeaderClickListener extends MouseAdapter {

        public void mouseClicked(MouseEvent e) {
            // Holds a column index, despite its name; -1 means the point is outside every column.
            int row = ((JTableHeader) e.getSource()).columnAtPoint(e.getPoint());
            if (row < 0) {
                return;
            }
            // The header renderer reads this column the next time it paints.
            comparator.setSortColumn(row);
            // A table event is fired after sorting so the rows repaint.
            model.Sort(comparator);
            model.fireTableDataChanged();
        }
    }
}
