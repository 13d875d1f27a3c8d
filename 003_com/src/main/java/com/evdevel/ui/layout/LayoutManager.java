/*
 * Dialog for managing named report layouts: a list of ReportLayout entries with Add, Edit and
 * Remove buttons beside it, and a text area naming the reports the selected layout includes.
 * Selecting a layout refreshes that text area and the button states. Add and Edit open the inner
 * EditDialog, which shows every report panel as a checkbox row and writes the checked panel order
 * numbers into a new or existing layout. Additions, edits and removals change the layout vector
 * passed to the constructor; OK drops the DEFAULT entry from it and saves the rest through the
 * application storage, while Cancel only hides the dialog.
 */
package com.evdevel.ui.layout;

import com.evdevel.AbstractApplication;
import com.evdevel.ui.AbstractSettingsPanel;
import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.util.EscapeDialog;
import com.evdevel.util.LocalizedStrings;
import com.evdevel.util.ToStringComparator;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Collections;
import java.util.HashSet;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class LayoutManager extends EscapeDialog {
    /**
     * Displays mList directly, so every change to mList is followed by setListData to make the
     * list show it again.
     */
    private JList mUIList;
    private Vector mList; //Vector with ReportLayout items
    private JTextArea mReportList; //TextArea for reports included in element selected from list
    private JButton mAdd;
    private JButton mRemove;
    private JButton mEdit;
    private JButton mOk;
    private JButton mCancel;
    private Vector mReports; //vector with abstractSettingsPanel

    /**
     * Builds and shows the whole dialog in one call, so constructing it is all a caller needs to
     * do; reportPanels supplies both the text area contents and the EditDialog checkbox rows.
     */
    public LayoutManager(Vector mList, Vector reportPanels) {
        super(AbstractUserInterface.getMainFrame(), LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "layout.manager"), true );
        this.mList = mList;
        mUIList = new JList( this.mList );

        mUIList.setSelectionMode( ListSelectionModel.SINGLE_SELECTION);

        mReportList = new JTextArea();
        mReportList.setFont(mUIList.getFont());
        mReportList.setEditable(false);

        mAdd = new JButton( LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "button.add") );
        mRemove = new JButton( LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "button.remove") );
        mEdit = new JButton( LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "button.edit") );
        mOk = new JButton( AbstractUserInterface.okLabel );
        mCancel = new JButton( AbstractUserInterface.cancelLabel);


        // Assigned before BuildPanel, because the selection listener and EditDialog both read
        // mReports.
        mReports = reportPanels;
        BuildPanel();
        // Called after BuildPanel; nothing is selected yet, so Edit and Remove start out disabled.
        EnableButtons();
        setSize(400, 400);
        setLocationRelativeTo( AbstractUserInterface.getMainFrame() );
        setVisible(true);
    }
    private void BuildPanel() {
        JPanel pp = (JPanel)getContentPane();
        pp.setLayout( new BorderLayout(3,3));
        JPanel buttons = new JPanel(new FlowLayout());
        buttons.add(mOk);
        buttons.add(mCancel);

        JPanel mRightSide = new JPanel(new GridLayout(3,1,3,3));
        mRightSide.add(mAdd);
        mRightSide.add(mEdit);
        mRightSide.add(mRemove);

        pp.setBorder( BorderFactory.createEmptyBorder(5,5,5,5));
        JPanel main = new JPanel(new BorderLayout( 3,3 ));
        JPanel tmp = new JPanel(new BorderLayout());
        tmp.add(mRightSide, BorderLayout.NORTH);
        main.add(tmp, BorderLayout.EAST);
        // The two grid cells split the height evenly between the layout list and the report text
        // area below it.
        JPanel list_panel = new JPanel( new GridLayout(2,1, 2, 2));
        list_panel.add(new JScrollPane(mUIList));

        // A single selection change updates both the report text and the Edit/Remove enabled
        // state, so they always follow the current row.
        mUIList.addListSelectionListener( new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                PopulateReportsList();
                EnableButtons();
            }
        });

        JPanel report_panel = new JPanel(new BorderLayout());
        report_panel.add(new JLabel(LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "rep.menu")), BorderLayout.NORTH);
        report_panel.add(new JScrollPane(mReportList), BorderLayout.CENTER);


        list_panel.add(report_panel);

        main.add ( list_panel, BorderLayout.CENTER);

        mOk.addActionListener( new ActionListener() {
                                   public void actionPerformed(ActionEvent event) {
                                       DoOk();
                                   }
                               }
        );
        mCancel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                DoCancel();
            }
        });

        mEdit.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                DoEdit();
            }
        });

        mAdd.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                DoAdd();
            }
        });
        mRemove.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                DoRemove();
            }
        });

        pp.add ( main, BorderLayout.CENTER );
        pp.add( buttons, BorderLayout.SOUTH );
    }


    private void DoCancel() {
        setVisible( false );
    }

    private void DoOk() {
        //  make sure we don't store the default element
        mList.remove(ReportLayout.DEFAULT);
        AbstractApplication.GetApplicationStorage().saveLayouts(mList);
        setVisible(false);
    }

    private void DoAdd() {
        // EditDialog shows itself from its constructor, so the reference is not needed; the list
        // is refreshed once the constructor returns, in case AddLayout added a layout.
        EditDialog ed = new EditDialog(null);
        mUIList.setListData( mList);
        EnableButtons();
    }

    private void DoRemove() {
        int index = mUIList.getSelectedIndex();
        // -1 means no row is selected; the button is normally disabled then, but the check keeps
        // the method from throwing.
        if (index == -1) return;
        ReportLayout rl = (ReportLayout) mList.get(index);
        // The shared DEFAULT layout (identity comparison) cannot be removed, even though the
        // button stays enabled when it is selected.
        if (ReportLayout.isDefault(rl)){
            return;
        }
        mList.remove( rl);
        mUIList.setListData(mList);
        EnableButtons();
    }

    private void DoEdit() {
        int index = mUIList.getSelectedIndex();
        if (index == -1) return;
        ReportLayout rl = (ReportLayout) mList.get(index);
        // DEFAULT has null report ids and stands for all reports, so it is never edited.
        if (ReportLayout.isDefault(rl)){
            return;
        }
        // An existing layout is edited in place, so mList needs no re-add; AddLayout refreshes the
        // report text afterwards.
        EditDialog ed = new EditDialog(rl);
    }


    /**
     * Linear scan over mList; for example, an existing name " Sales " matches an input of "sales".
     */
    private boolean NameExists(String name) {
        boolean r = false;
        for (int i=0; i < mList.size(); i++) {
            ReportLayout l = (ReportLayout) mList.get(i);
            //case-insensitive comparison, ignoring surrounding whitespace
            if (l.getName().trim().toLowerCase().equals(name.toLowerCase().trim())) {
                r = true;
                break;
            }
        }
        return r;
    }

    /**
     * Add is never disabled; Edit and Remove need a selected row.
     */
    public void EnableButtons() {
        int index = mUIList.getSelectedIndex(); //keeps the index of the current selection
        mEdit.setEnabled(index != -1);
        mRemove.setEnabled(index != -1);
    }

    /**
     * Shows the title keys of the report panels the selected layout includes, in mReports order,
     * one per line; with no selection the area is cleared.
     */
    public void PopulateReportsList() {
        ReportLayout rl = (ReportLayout) mUIList.getSelectedValue();
        if (rl == null) {
            mReportList.setText("");
            return;
        }
        Vector included = new Vector(); //vector with included reports

            // Filters by panel order number; a layout whose ids are null, such as DEFAULT, reports
            // true for every panel and lists them all.
            for (AbstractSettingsPanel panel: (Vector<AbstractSettingsPanel>) mReports) {
                if (rl.containsReport( panel.getOrder())) {
                    included.add(panel);
                }
            }

        mReportList.setText("");

        for (int i=0; i<included.size();i++) {
            AbstractSettingsPanel p = (AbstractSettingsPanel) included.get(i);
            mReportList.append(p.getTitleKey() + "\n");
        }
        // Moves the caret back to the start so the text area shows the first line, not the end of
        // the appended text.
        mReportList.setCaretPosition(0);
    }
    /**
     * One shared panel is reconfigured and returned for every cell, which is the usual Swing
     * renderer pattern; it expects ListItem values.
     */
    class ListRenderer extends ItemPanel implements ListCellRenderer {

        ListRenderer() {
            super();
        }

        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus){

            if (value == null) return null;
            ListItem item = (ListItem) value;

            this.setText(item.label);
            this.setSelected( item.checked );
            // Colours are fixed, so a selected row looks the same as any other and only the
            // checkbox state varies.
            this.setTextColor(Color.BLACK);
            this.setSelectionColor(Color.WHITE);
            return this;
        }
    }

    /**
     * One checkbox row in EditDialog; reportId holds the panel's order number and checked is
     * flipped directly by ToggleOnClickListener.
     */
    static class ListItem {
        public boolean checked;
        public String label;
        public int reportId;

        public ListItem(String label, boolean checked, int id) {
            this.label = label;
            this.checked = checked;
            this.reportId = id;
        }

        public void setChecked(boolean checked) {
            this.checked = checked;
        }

        /**
         * Returns label, the text a JList shows when it has no custom renderer.
         */
        public String toString() {
            return label;
        }
    }

    /**
     * Lists every report panel as a checkbox row; with a null layout it creates a new layout,
     * otherwise it rewrites the given one.
     */
    class EditDialog extends EscapeDialog {

        JList mReportsList = new JList();
        JButton mOkButton;
        JButton mCancelButton;
        ReportLayout mLayout;
        Vector mData;

        public EditDialog(ReportLayout layout) {
            super(LayoutManager.this, LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "button.edit"), true);
            mReportsList.setCellRenderer(new ListRenderer());
            mReportsList.addMouseListener(new ToggleOnClickListener());
            mOkButton = new JButton( AbstractUserInterface.okLabel);
            mCancelButton = new JButton( AbstractUserInterface.cancelLabel);
            mLayout = layout;
            mData = new Vector();

            for (int j=0; j<mReports.size(); j++) {
                AbstractSettingsPanel panel = (AbstractSettingsPanel) mReports.get(j);
                // A new layout starts with every report checked; an existing one checks only the
                // ids it contains, e.g. ids {"2","5"} check the panel whose order is 5.
                boolean check = true;
                if (mLayout != null) {
                    check = mLayout.containsReport(panel.getOrder());
                }
                mData.add(new ListItem(panel.getTitleKey(), check, panel.getOrder()));
            }

            mReportsList.setListData(mData);

            mOkButton.addActionListener(new ActionListener(){
                public void actionPerformed(ActionEvent e) {
                    AddLayout();
                }
            });
            mCancelButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    Cancel();
                }
            });

            JPanel jp = (JPanel)getContentPane();
            jp.setLayout(new BorderLayout(3,3));
            jp.setBorder( BorderFactory.createEmptyBorder(5,5,5,5));
            jp.add(new JScrollPane(mReportsList), BorderLayout.CENTER);
            JPanel p = new JPanel(new FlowLayout());
            p.add(mOkButton);
            p.add(mCancelButton);
            jp.add(p, BorderLayout.SOUTH);
            setSize(300, 300);
            setLocationRelativeTo( LayoutManager.this);
            setVisible(true);
        }

        /**
         * Asks for a name until it gets one that is neither empty nor used by another layout;
         * returns null when the input dialog is cancelled, as JOptionPane.showInputDialog does.
         * Each rejection asks again through a recursive call.
         */
        public String GetValidName() {
            String name = JOptionPane.showInputDialog(LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "layout.def.name") );
            if (name == null) {
                return null;
            }
            if (name.length() == 0){
                JOptionPane.showMessageDialog(AbstractUserInterface.getMainFrame(), LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "name.not.empty")+" !",
                LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "warning"), JOptionPane.WARNING_MESSAGE);
                return GetValidName();
            }
            if (NameExists(name)){
                JOptionPane.showMessageDialog(this, LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "layout.def.same"),
                LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "warning"), JOptionPane.WARNING_MESSAGE);
                return GetValidName();
            }
            return name;
        }

        public void AddLayout() {
            //  make sure there is at least one check mark
            boolean checked = false;
            for (int i=0; i < mData.size(); i++){
                if (((ListItem) mData.get(i)).checked){
                    checked = true;
                    break;
                }
            }
            if (!checked){
                JOptionPane.showMessageDialog(this, LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "layout.def.min")+" !",
                    LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "warning")+" !", JOptionPane.WARNING_MESSAGE);
                return;
            }
            boolean editing = true;
            if (mLayout == null){
                String name = GetValidName();
                // Cancelling the name prompt returns without closing this dialog, so the user can
                // keep editing or cancel.
                if (name == null) {
                    return;
                }else{
                    editing = false;
                }
                // Created only after a valid name is given; editing stays true for an existing
                // layout, so it is not added to mList a second time.
                mLayout = new ReportLayout( name, new HashSet() );
            }
            setVisible(false);
            // Clearing the ids and re-adding them replaces the whole selection. addReport stores
            // ids as strings, e.g. order 5 becomes "5", matching how containsReport looks them up.
            mLayout.getReportIds().clear();
            for (int j=0; j<mData.size(); j++) {
                ListItem item = (ListItem) mData.get(j);
                if (item.checked) {
                    mLayout.addReport(item.reportId);
                }
            }

            // New layouts are added and the list is kept sorted with ToStringComparator before it
            // is shown again.
            if (!editing) {
                mList.add(mLayout);
                Collections.sort( mList, new ToStringComparator());
                mUIList.setListData(mList);
            }
            // Refreshes the outer dialog's report text, so an edited layout shows its new reports
            // at once when it is selected.
            PopulateReportsList();
        }

        public void Cancel() {
            setVisible(false);
        }

        class ToggleOnClickListener extends MouseAdapter
        {
            public void mouseClicked(MouseEvent evt)
            {
                JList list = mReportsList;
                // locationToIndex returns -1 when the list is empty; a click below the last row
                // maps to the nearest row.
                int index = list.locationToIndex(evt.getPoint());
                if ( index < 0){
                    return;
                }

                ListItem item = (ListItem) list.getModel().getElementAt(index);

                if (item ==null){
                    return;
                }
                // Flips the model value directly and repaints, because the renderer only reads
                // item.checked when cells are painted.
                item.checked = !item.checked;
                list.repaint();
            }

        }

    }

    /**
     * Wraps a single checkbox that fills the panel; ListRenderer sets its text, state and colours
     * for each cell.
     */
    class ItemPanel extends JPanel {
        private final JCheckBox mCheckBox = new JCheckBox();

        ItemPanel() {
            setLayout( new BorderLayout());
            add("Center", mCheckBox);
            mCheckBox.setBackground( Color.WHITE);
            // Opaque is needed for the white background to be painted over the list.
            mCheckBox.setOpaque(true);
        }

        public void setText( String text) {
            mCheckBox.setText(text);
        }

        public JCheckBox getCheckBox() {
            return mCheckBox;
        }

        public void setSelected( boolean bln) {
            mCheckBox.setSelected(bln);
        }

        public void setSelectionColor(Color newColor) {
            mCheckBox.setBackground(newColor);
        }

        public void setTextColor( Color newColor) {
            mCheckBox.setForeground( newColor);
        }
    }
}
