/*
 * Provides a modal dialog of suggested keywords with counts, from which keywords are passed to an
 * EditQueries dialog. Subclasses fill entries in loadKeywords, which the constructor calls, and
 * implement addKeyword and onImported. The table model, the comparator and the header listener all
 * work on the one entries list, so sorting reorders the rows in place. Import-all adds every row
 * to EditQueries, hides the dialog, calls onImported and has EditQueries re-sort by its current
 * column. Header titles come from columnNames, which subclasses must set before the header is
 * painted.
 */
package com.evdevel.awebrank.ui;

import com.evdevel.AbstractApplication;
import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.reports.ReportUtils;
import com.evdevel.ui.CustomScrollPane;
import com.evdevel.util.IntegerUtils;
import com.evdevel.util.Messages;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.ResourceBundle;
import java.util.logging.Level;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumnModel;

public abstract class QuerySuggestImporter {

    protected JTextField searchField;
    /**
     * Shared list of KeywordEntry rows; the table model holds this same list, so any change must
     * be followed by a table data event.
     */
    protected ArrayList entries; 
    private JDialog dialog;
    protected JTable table;
    private JButton removeButton;
    private JButton importButton;
    private JButton addAllButton;
    private JButton cancelButton;
    private JDialog ownerDialog;
    private JButton helpButton;
    protected KeywordsTableModel tableModel;
    protected EditQueries editQueries;
    protected static final ResourceBundle resourceBundle = Application.GetResourceBundle();    
    /**
     * Header titles indexed by model column, 0 for text and 1 for count; KwHeaderRenderer reads
     * them, and this class never assigns them.
     */
    protected String[] columnNames;
    protected ColumnComparator sorter=new ColumnComparator();
    protected HashSet keywordSet;

    public QuerySuggestImporter(JDialog ownerDialog, EditQueries queryDialog, String serviceName){
        this.editQueries = queryDialog;
        this.ownerDialog = ownerDialog;
    	// Modal, owned by ownerDialog and titled with the service name.
    	dialog = new JDialog(this.ownerDialog, serviceName, true);
       
        keywordSet = new HashSet();
        entries = new ArrayList();
        
        tableModel=new KeywordsTableModel(entries);       
        table=new JTable(tableModel);
        table.setShowVerticalLines(false);
        
        // The count column, model index 1, gets the right-aligned number renderer.
        table.getColumnModel().getColumn(1).setCellRenderer(new NumberCellRender());
      
        // help button
        helpButton = new JButton(UserInterface.helpButtonText);
        // A failure to attach help is logged at INFO and does not stop the dialog from being
        // built.
        try{
            UserInterface.getHelpDialog().attachHelp("query", helpButton);
        }catch(Exception e){
            AbstractApplication.log(Level.INFO,"Help problem "+e.getMessage());
        }

        importButton=new JButton(Messages.getString(resourceBundle,"button.import"));
        removeButton=new JButton(Messages.getString(resourceBundle,"button.remove"));
        searchField=new JTextField();
        addAllButton=new JButton(Messages.getString(resourceBundle, "addall.prj"));
        cancelButton=new JButton(UserInterface.cancelButtonText);
        
        table.getTableHeader().setDefaultRenderer(new KwHeaderRenderer());
        table.getTableHeader().addMouseListener(new HeaderClickListener());
        // sortColumn starts at -1, so this sets column 1 ascending without sorting; a first click
        // on the count header then flips it to descending.
        sorter.setSortColumn(1);
        // Called from this constructor, so it runs before a subclass constructor's body and cannot
        // rely on fields that the body assigns.
        loadKeywords();
    }

    public void show() {
        // The layout and button listeners are built when the dialog is shown, not in the
        // constructor.
        initLayout();
        setDialogSize();
        dialog.setLocationRelativeTo(ownerDialog);
        // Blocks until the dialog is hidden, since the dialog is modal.
        dialog.setVisible(true);
    }

    protected abstract void loadKeywords();
    protected abstract void onImported();
    
    private void setDialogSize(){
        dialog.setSize(400, 300);
    }

    private void initLayout(){
        JPanel content=(JPanel)dialog.getContentPane();
        content.setLayout(new BorderLayout(0,4));

        addAllButton.addActionListener(new ImportAllListener());
        cancelButton.addActionListener(new QuerySuggestImporter.CancelListener());
        importButton.addActionListener(new QuerySuggestImporter.AddKeywordListener());
        removeButton.addActionListener(new QuerySuggestImporter.RemoveSelectedListener());
        // Pressing Enter in the search field runs the same addKeyword as the import button.
        searchField.addActionListener(new QuerySuggestImporter.AddKeywordListener());

        content.add(createTablePanel(),BorderLayout. CENTER);
        content.add(createButtonPanel(),BorderLayout.SOUTH);
        
    }

   
    private JPanel createSearchPanel(){
        JPanel top=new JPanel(new BorderLayout(4,0));
        top.setBorder(BorderFactory.createEmptyBorder(2,0,0,2));
        top.add(searchField,BorderLayout.CENTER);
        return top;
    }
    
    /**
     * Help sits on the left and add-all and cancel on the right; import and remove sit beside the
     * table instead.
     */
    private JPanel createButtonPanel(){
        JPanel buttonPanel = new JPanel(new BorderLayout());

        JPanel temp = new JPanel(new FlowLayout());
        temp.add(helpButton);
        buttonPanel.add(temp, BorderLayout.WEST);

        temp = new JPanel(new FlowLayout());
        temp.add(addAllButton);
        temp.add(cancelButton);

        buttonPanel.add(temp, BorderLayout.EAST);
        temp.setBorder(null);
        return buttonPanel;
    }
    
    
    private JPanel createTablePanel(){
        JPanel center=new JPanel(new BorderLayout(4,0));

        JPanel centerHolder=new JPanel(new BorderLayout(0,4));
        centerHolder.add(createSearchPanel(),BorderLayout.NORTH);            
        centerHolder.add(new CustomScrollPane(table), BorderLayout.CENTER);

        // Import above remove with a 10 px gap; placing them in NORTH keeps them at their natural
        // height.
        JPanel tempPanel=new JPanel(new GridLayout(2,1,0,10));
        tempPanel.add(importButton);
        tempPanel.add(removeButton);

        JPanel buttonPanel=new JPanel(new BorderLayout());
        buttonPanel.add(tempPanel,BorderLayout.NORTH);

        center.add(centerHolder,BorderLayout.CENTER);
        
        center.add(buttonPanel, BorderLayout.EAST);
        center.setBorder(BorderFactory.createEmptyBorder(4,4,4,4));
        return center;
    }
    

    private void importAll(){
        
        // Row index and model index match, because sorting reorders the entries list itself rather
        // than the view.
        for (int i = 0; i < table.getRowCount(); i++) {

            Object obj = tableModel.GetElementAt(i);
            // Adds the entry's text through KeywordEntry.toString.
            editQueries.addKeyword(obj.toString());

        }

        dialog.setVisible(false);
        
        onImported();
        // Re-sorts EditQueries by its current column, passing the inverse of its ascending flag.
        editQueries.sortAndRefresh(
                editQueries.getQueryComparator().getSortColumn(),false, !editQueries.getQueryComparator().isAscending());
    }

    private void closeDialog(){
        dialog.setVisible(false);
    }
    
    public abstract void addKeyword();
    
    private void removeSelectedRows(){
        int[] sel= table.getSelectedRows();
        // Removes from the highest index down so earlier removals do not shift later ones;
        // selected rows 2 and 5 are removed as 5, then 2.
        for(int i=(sel.length-1);i>=0;i--){
            tableModel.RemoveRow(sel[i]);
        }
        tableModel.fireTableDataChanged();
    }

    
    /**
     * Handler for header click
     */
    class HeaderClickListener extends MouseAdapter{
        @Override
        public void mouseClicked(MouseEvent e) {

            JTableHeader th = (JTableHeader)e.getSource();
            JTable table = th.getTable();

            TableColumnModel tcm = table.getColumnModel();
            // Column under the click, or -1 when the click is past the last column.
            int vn = tcm.getColumnIndexAtX(e.getX());
            int mn = table.convertColumnIndexToModel(vn);

            if(vn==-1) //click on right margin
                return;

            table.getTableHeader().repaint();

            // Clicking the same column toggles the direction and a new column starts ascending;
            // the shared list is sorted and the table refreshed.
            sorter.setSortColumn(mn);
            Collections.sort(entries,sorter);
            tableModel.fireTableDataChanged();
        }

    }
   
    class KwHeaderRenderer extends DefaultTableCellRenderer {

        public KwHeaderRenderer() {
          setHorizontalAlignment(JLabel.CENTER);
          setHorizontalTextPosition(JLabel.LEFT);
        }

        @Override
        public Component getTableCellRendererComponent(
            JTable table, Object value, boolean isSelected,
            boolean hasFocus, int row, int column) {

          // The title is looked up by model index, so reordered columns keep their titles.
          setText(columnNames[table.convertColumnIndexToModel(column)]);
          setBorder(UIManager.getBorder("TableHeader.cellBorder"));
          return this;
        }

    }
    
    class NumberCellRender extends DefaultTableCellRenderer {
        
        public NumberCellRender() {
        }

        @Override
        public Component getTableCellRendererComponent(
            JTable table, Object value, boolean isSelected,
            boolean hasFocus, int row, int column) {
            setHorizontalAlignment(RIGHT);
            // Ignores value and reads the entry for the row straight from the model, formatting
            // its count with "," as the separator argument.
            KeywordEntry keyword=(KeywordEntry)tableModel.GetElementAt(row);
            setText(ReportUtils.formatNumber(IntegerUtils.valueOf(keyword.getCount()), ","));
            if (!isSelected) {
                setForeground(QuerySuggestImporter.this.table.getForeground());
                setBackground(QuerySuggestImporter.this.table.getBackground());
            } else {
                setForeground(QuerySuggestImporter.this.table.getSelectionForeground());
                setBackground(QuerySuggestImporter.this.table.getSelectionBackground());
            }
            return this;
        }
    }   
    
    /**
     * Orders KeywordEntry objects by the chosen column; setSortColumn toggles the direction when
     * the same column is chosen again.
     */
    static class ColumnComparator implements Comparator{
        private int sortColumn=-1;
        private boolean ascending=true;
        public ColumnComparator(){}

        public void setSortColumn(int col){
            if(col==sortColumn)
                setAscending(!ascending);
            else
                setAscending(true);
            sortColumn=col;
        }
        
        public void setAscending(boolean ascend){
            this.ascending=ascend;
            
        }
        public int getSortColumn(){
            return sortColumn;
        }
        public boolean isAscending(){
            return ascending;
        }
        
        public int compare(Object o1, Object o2){
          KeywordEntry entry1=(KeywordEntry)o1;
          KeywordEntry entry2=(KeywordEntry)o2;
          // dir ends as 1 for ascending and -1 for descending.
          int dir = -1;
          if(ascending)
              dir*=-1;
          // Column 0 compares text ignoring case and column 1 subtracts the counts, so ascending 5
          // against 9 gives -4 and 5 comes first; any other column gives 0.
          if(sortColumn==0)
              return entry1.getText().compareToIgnoreCase(entry2.getText())*dir;
          if(sortColumn==1)
              return (entry1.getCount()-entry2.getCount())*dir;
          
          return 0;
        }
      }

    static class KeywordEntry{
        private String text;
        private int count;
        /**
         * count is the number formed by the digits of the description alone: "1,200 results" gives
         * 1200, while no digits, or too many for an int, make the parse fail and leave 0.
         */
        public KeywordEntry(EditQueries.Suggestion suggestion){
          text=suggestion.getName();
          // keep only the digits of the description as the count
          StringBuffer val=new StringBuffer();
          for(int i=0;i<suggestion.getDescription().length();i++){
              char ch=suggestion.getDescription().charAt(i);
              if(Character.isDigit(ch))
                  val.append(ch);
          }
          try{
            count=Integer.parseInt(val.toString());            
          }catch(Exception e){
            count=0;
          }
        }        
        public String getText(){
            return text;
        }
        public int getCount(){
            return count;
        }
        @Override
        public String toString(){
            return text;
        }
    }
   
    static class KeywordsTableModel extends AbstractTableModel {
        private ArrayList mTableData;
    

        public KeywordsTableModel(ArrayList tableData) {
            this.mTableData = tableData;
        }

        public int getColumnCount() {
            return 2;
        }

        public int getRowCount() {
            // A null list is shown as an empty table.
            if(mTableData==null)
                return 0;
            return mTableData.size();
        }

        public Object getValueAt(int rowIndex, int columnIndex) {
            // A negative row yields null rather than an index error.
            if(rowIndex<0)
                return null;
            
            KeywordEntry entry=(KeywordEntry)mTableData.get(rowIndex);
            if(columnIndex==0){
                 return entry.getText();
            }
            else if(columnIndex==1){
                // Column 1 returns the count boxed; other columns past 1 yield null.
                return IntegerUtils.valueOf(entry.getCount());    
            }
            return null;
        }

        
        public void RemoveRow(int row){
            // Fires no event; callers must fire one themselves, as removeSelectedRows does.
            if(mTableData!=null)
                mTableData.remove(row);
        }

        public Object GetElementAt(int row){
            return mTableData.get(row);
        }

    }
    
    class RemoveSelectedListener implements ActionListener{
        public void actionPerformed(ActionEvent event){
            removeSelectedRows();
        }
    }
  
    class AddKeywordListener implements ActionListener{
        public void actionPerformed(ActionEvent event){
            addKeyword();
        }
    }
    class CancelListener  implements ActionListener{
        public void actionPerformed(ActionEvent event){
            closeDialog();
        }
    }

    class ImportAllListener implements ActionListener{
        public void actionPerformed(ActionEvent e){
            importAll();
        }
    }

}
