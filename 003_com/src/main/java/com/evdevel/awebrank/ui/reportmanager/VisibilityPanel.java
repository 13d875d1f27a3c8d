/*
 * Builds a modal dialog for the visibility report's settings: filter, grouping, sort column and
 * order, visible columns, position and, for type-2 templates, the per-input and hide-data options.
 * The constructor snapshots the template, builds the three sections, and then loads control values
 * from the template before attaching the shared CommandListener. Each control change is written
 * straight into the live template. OK just closes the dialog, while Cancel and closing the window
 * call saveAndClose, which copies the snapshot back and so discards the edits.
 */
package com.evdevel.awebrank.ui.reportmanager;

import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.reports.ReportTemplate;
import com.evdevel.awebrank.ui.FilterCombo;
import com.evdevel.awebrank.ui.reports.visibility.VisibilityTableOutputPanel;
import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.ui.JCombo;
import com.evdevel.ui.SelectItemsAndOrder;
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
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.ListCellRenderer;

/**
 * Basic dialog for the setup of the Visibility report's parameters.
 */
public class VisibilityPanel {
    // Messages
    private static final ResourceBundle bundle = Application.GetResourceBundle();
    /**
     * Several action commands are these localized labels, so CommandListener dispatches by
     * comparing against the same constants; the other controls use the fixed command strings
     * below.
     */
    private static final String okLabel         = LocalizedStrings.getString(bundle, "button.ok");
    private static final String cancelLabel     = LocalizedStrings.getString(bundle, "button.cancel");
    private static final String setupLabel      = LocalizedStrings.getString(bundle, "setup");
    private static final String selectColumnsLabel = LocalizedStrings.getString(bundle, 
    		"currentrank.selectcolumns.check");
    private static final String sortColumnCommand = "visibilitysortcolumn";
    private static final String sortOrderCommand  = "visibilitysortorder";
    private static final String orderByCommand    = "orderby";
    private static final String setFilterCommand  = "kSetFilterCommand";
    private static final String setPositionCommand = "kSetPositionCommand";
    private static final String perInputLabel     = LocalizedStrings.getString(bundle, "visibility.per.input");
    private static final String hideDataLabel     = LocalizedStrings.getString(bundle, "hide.data");
    
    // other
    private ActionListener sortListener;
    /**
     * One instance serves every button, check box and combo box, and tells them apart by action
     * command.
     */
    private final CommandListener commandListener = new CommandListener();

    // Dialog
    private JPanel       mainPanel;
    /**
     * The live template: controls write their changes here immediately.
     */
    private ReportTemplate settings;
    /**
     * Snapshot taken before any edit; Cancel and window close copy it back into settings.
     */
    private ReportTemplate workingSettings;
    private JDialog      dialog;

    // Panel components
    private FilterCombo  filterCombo;
    private JComboBox    orderByCombo;
    private JComboBox    sortColumnCombo;
    private JComboBox    sortOrderCombo;
    private JCheckBox    selectColumnsCheckBox;
    private JComboBox    positionCombo;
    private JButton      selectColumnsButton;
    private JCheckBox    perInputCheckBox;
    private JCheckBox    hideDataCheckBox;
    /**
     * Constructor
     */
    public VisibilityPanel(ReportTemplate settings) {
        // The copy is taken before initControls runs, because initControls and the listeners start
        // writing into settings.
        workingSettings = new ReportTemplate(settings);
        this.settings   = settings;

        // Building comes first because initControls configures the components that the build
        // methods create.
        buildMainPanel();
        initControls();
    }

    /**
     * Show the dialog
     */
    public void showDialog(JDialog owner) {
        // The dialog is modal, so setVisible below blocks until OK, Cancel or a window close hides
        // it.
        dialog = new JDialog(owner, true);
        dialog.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent evt) {
                saveAndClose();
            }
        });
        dialog.setTitle(LocalizedStrings.getString(bundle, "report.visibility"));
        dialog.getContentPane().add(mainPanel);

        // fix the width
        dialog.pack();
        // Pack sets the height from the content; only the width is then forced to 450 pixels.
        Dimension size = dialog.getSize();
        size.width = 450;
        dialog.setSize(size);
        dialog.setLocationRelativeTo(owner);
        dialog.setVisible(true);
    }

    /**
     * Return the panel
     */
    public JPanel getPanel() {
        return mainPanel;
    }

    /**
     * Initialize and layout the controls.
     */
    protected void initControls() {
        // setup the check box to specify whether to chose only certain columns
        boolean[] enabledColumns = settings.getVisibilityEnabledColumns();
        // Ends true only if every flag is true; for example, flags {true, true, false} give false.
        boolean all = true;
        for (int i = 0; i < enabledColumns.length; i++) {
            if (!enabledColumns[i]) {
                all = false;
                break;
            }
        }
        // if comparison is disabled, check only that columns 5-9 and 16 are all off
        if (!settings.isComparisonEnabled()) {
        	// Here the check box instead means that flags 5 to 9 and 16 are all off, whatever the
        	// other flags are. The array must then have at least 17 entries.
        	all = (!enabledColumns[5] && !enabledColumns[6] && !enabledColumns[7] &&
        		   !enabledColumns[8] && !enabledColumns[9] && !enabledColumns[16]);
        }
        selectColumnsCheckBox.setSelected(all);
        selectColumnsCheckBox.setActionCommand(selectColumnsLabel);
        selectColumnsCheckBox.addActionListener(commandListener);
        selectColumnsButton.setEnabled(!selectColumnsCheckBox.isSelected());

        // position combo
        int pos = settings.getVisibilityPosition();
        // The combo holds two entries, 0 and 1, so a stored value of 2 or more falls back to 0.
        if (pos >= positionCombo.getItemCount())
            pos = 0;
        positionCombo.setSelectedIndex(pos);
        // Each listener is attached only after the initial value is set, so loading values from
        // settings fires no write-backs.
        positionCombo.setActionCommand(setPositionCommand);
        positionCombo.addActionListener(commandListener);

        // filter drop down
        Integer id = settings.getVisibilityFilter();
        filterCombo.setSelectedItem(id);
        filterCombo.setActionCommand(setFilterCommand);
        filterCombo.addActionListener(commandListener);

        // orderByCombo combo
        orderByCombo.addItem(LocalizedStrings.getString(bundle, "urls.on.rows"));
        orderByCombo.addItem(LocalizedStrings.getString(bundle, "urls.on.columns"));
        orderByCombo.setSelectedIndex(settings.getVisibilityGrouping());

        // sort column combo
        sortColumnCombo.addItem(-1);
        for (int i = 0; i < VisibilityTableOutputPanel.columnOrder.length; i++) {
            sortColumnCombo.addItem(VisibilityTableOutputPanel.columnOrder[i]);
        }
        sortColumnCombo.setSelectedIndex(settings.getVisibilitySortColumn());

        // sort order combo
        sortOrderCombo.addItem(bundle.getString("ascending"));
        sortOrderCombo.addItem(bundle.getString("descending"));
        // Runs after the two fixed orders are added. With sort column -1 it appends a third order
        // entry, so a stored order of 2 can be selected on the next line. It also registers
        // sortListener before commandListener.
        refreshSortOptions();
        sortOrderCombo.setSelectedIndex(settings.getVisibilitySortOrder());

        // add listeners to the combo boxes
        sortColumnCombo.addActionListener(commandListener);
        sortColumnCombo.setActionCommand(sortColumnCommand);
        sortOrderCombo.addActionListener(commandListener);
        sortOrderCombo.setActionCommand(sortOrderCommand);
        orderByCombo.setActionCommand(orderByCommand);
        orderByCombo.addActionListener(commandListener);

        // set renderer for column names
        sortColumnCombo.setRenderer(new ListCellRenderer() {
            // Never added to the UI; it only supplies the default list colors.
            private JList  listComponent = new JList();
            private JLabel label         = new JLabel();
            {
                label.setOpaque(true);
            }
            public Component getListCellRendererComponent(JList list, Object value, 
                    int index, boolean isSelected, boolean cellHasFocus) {
                Integer key = (Integer)value;
                // A null value returns the label with whatever text it last had.
                if (key == null)
                    return label;
                // -1 stands for the page column; any other key indexes labelKeys and must be
                // within that array.
                if (key == -1)
                    label.setText(LocalizedStrings.getString(bundle, "domain.page"));
                else
                    label.setText(LocalizedStrings.getString(bundle, 
                        VisibilityTableOutputPanel.labelKeys[key]));

                if (isSelected) {
                    label.setForeground(listComponent.getSelectionForeground());
                    label.setBackground(listComponent.getSelectionBackground());
                } else {
                    label.setForeground(listComponent.getForeground());
                    label.setBackground(listComponent.getBackground());
                }
                return label;
            }
        });
        
	    // specify whether overview data will be used
	    if (perInputCheckBox != null) {
	    	perInputCheckBox.setSelected(settings.isOverviewVisibility());
	        perInputCheckBox.setActionCommand(perInputLabel);
	        // Applied before the listener is attached, so the other controls' enabled state
	        // matches the loaded flag from the start.
	        updatePerInputState();
	        perInputCheckBox.addActionListener(commandListener);
	    }
	    
	    // specify whether data will be hidden
	    if (hideDataCheckBox != null) {
	    	hideDataCheckBox.setSelected(settings.isHideData());
	    	hideDataCheckBox.setActionCommand(hideDataLabel);
	    	updateHideDataState();
	    	hideDataCheckBox.addActionListener(commandListener);
	    }
    }

    /**
     * Create the panel for the dialog.
     */
    protected void buildMainPanel() {
        mainPanel = new JPanel(new BorderLayout());
        mainPanel.add(buildLayoutSection(), BorderLayout.NORTH);
        mainPanel.add(buildFilterSortSection(), BorderLayout.CENTER);
        mainPanel.add(buildButtonSection(), BorderLayout.SOUTH);
    }

    /**
     * Create the layout section of the main panel
     */
    protected JPanel buildLayoutSection() {
        JPanel panel = new JPanel(new GridBagLayout());
        panel.setBorder(BorderFactory.createTitledBorder(LocalizedStrings.getString(bundle, "layout")));

        GridBagConstraints c = new GridBagConstraints();
        c.gridx = 0;
        // Starting at -1 makes the first increment give row 0. With type 2 the rows are per-input
        // 0, select columns 1 and position 2; otherwise select columns is row 0 and position is
        // row 1.
        c.gridy = -1;
        c.weightx = 2;
        c.anchor = GridBagConstraints.WEST;
        
        // specify whether overview data will be used
        if (settings.getType() == 2) {
        	c.gridy++;
			perInputCheckBox = new JCheckBox(perInputLabel);
			panel.add(perInputCheckBox, c);
	        
	        c.gridx++;
	        hideDataCheckBox = new JCheckBox(hideDataLabel);
	        panel.add(hideDataCheckBox, c);
	        // Restores column 0 for the rows below.
	        c.gridx--;
        }

        // specify whether all columns will be shown
        c.gridy++;
        selectColumnsCheckBox = new JCheckBox(selectColumnsLabel);
        panel.add(selectColumnsCheckBox, c);
        
        c.gridx = 1;
        c.anchor = GridBagConstraints.EAST;
        selectColumnsButton = new JButton(setupLabel);
        selectColumnsButton.setActionCommand(setupLabel);
        selectColumnsButton.addActionListener(commandListener);
        panel.add(selectColumnsButton, c);

        c.gridx = 0;
        c.anchor = GridBagConstraints.WEST;
        c.gridy++;
        JPanel temp = new JPanel(new FlowLayout());
        panel.add(temp, c);
        // FlowLayout ignores the constraints passed here, so the label and the combo just sit side
        // by side.
        temp.add(new JLabel(LocalizedStrings.getString(bundle, "current.filter")), c);
        positionCombo = new JCombo();
        // Stores the integers 0 and 1; PositionRenderer shows 0 as the top of the report and any
        // other value as the bottom.
        positionCombo.addItem(0);
        positionCombo.addItem(1);
        positionCombo.setRenderer(new PositionRenderer());
        temp.add(positionCombo);

        return panel;
    }

    /**
     * Create the filter/sort section of the main panel.
     */
    protected JPanel buildFilterSortSection() {

        JPanel panel = new JPanel(new GridBagLayout());
        panel.setBorder(BorderFactory.createTitledBorder(LocalizedStrings.getString(bundle, "filters.and.sorting")));
        GridBagConstraints c = new GridBagConstraints();

        c.anchor = GridBagConstraints.NORTHWEST;
        c.insets = new Insets(4, 4, 4, 4);

        c.gridy  = 0;
        c.gridx  = 0;

        panel.add(new JLabel(LocalizedStrings.getString(bundle, "filter.label")), c);
        c.gridx  = 1;
        c.gridy  = 0;
        // Field columns fill their cell and take the extra width; label columns keep weightx 0 and
        // no fill.
        c.fill   = GridBagConstraints.BOTH;
        c.weightx = 2;
        filterCombo = new FilterCombo(2, (byte) -1);
        filterCombo.ResetItems(null, Application.GetStorage());
        panel.add(filterCombo, c);

        // order by combo box
        c.gridx     = 0;
        c.gridy++;
        c.fill      = GridBagConstraints.NONE;
        c.weightx   = 0;
        panel.add(new JLabel(LocalizedStrings.getString(bundle, "order.by")), c);
        c.gridx     = 1;
        c.fill      = GridBagConstraints.BOTH;
        c.weightx   = 2;
        orderByCombo = new JCombo();
        panel.add(orderByCombo, c);

        // sort column combo box
        c.gridx     = 0;
        c.gridy++;
        c.fill      = GridBagConstraints.NONE;
        c.weightx   = 0;
        panel.add(new JLabel(LocalizedStrings.getString(bundle, "sort.by") + ":"), c);
        c.gridx     = 1;
        c.fill      = GridBagConstraints.BOTH;
        c.weightx   = 2;
        sortColumnCombo = new JCombo();
        panel.add(sortColumnCombo, c);

        // sort order combo box
        c.gridx     = 0;
        c.gridy++;
        c.fill      = GridBagConstraints.NONE;
        c.weightx   = 0;
        panel.add(new JLabel(LocalizedStrings.getString(bundle, "sort.order") + ":"), c);
        c.gridx     = 1;
        c.fill      = GridBagConstraints.BOTH;
        c.weightx   = 2;
        sortOrderCombo = new JCombo();
        panel.add(sortOrderCombo, c);

        // Placing the grid at NORTH keeps it at its preferred height instead of stretching it to
        // fill the dialog.
        JPanel mainPanel = new JPanel(new BorderLayout());
        mainPanel.add(panel, BorderLayout.NORTH);
        return mainPanel;
    }

    /**
     * Create the button section of the main panel.
     */
    protected JPanel buildButtonSection() {
        JPanel panel = new JPanel(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();

        c.gridy  = 0;
        c.gridx  = 0;
        c.insets = new Insets(4, 4, 4, 4);
        c.anchor = GridBagConstraints.CENTER;

        JButton btn = new JButton(okLabel);
        // The label doubles as the action command that CommandListener matches.
        btn.setActionCommand(okLabel);
        btn.addActionListener(commandListener);
        panel.add(btn, c);

        btn = new JButton(cancelLabel);
        btn.setActionCommand(cancelLabel);
        btn.addActionListener(commandListener);
        c.gridx = 1;
        panel.add(btn, c);

        return panel;
    }

    /**
     * Refresh sort options
     */
    private void refreshSortOptions() {
        // refresh the Order By and Sort By combo boxes
        int i = settings.getVisibilitySortColumn();
        orderByCombo.setSelectedIndex(settings.getVisibilityGrouping());
        try {
            // Selected by value, since the entries are column keys; a failed selection is ignored
            // and the current one stays.
            sortColumnCombo.setSelectedItem(i);
        } catch (Exception ignored) {
        }
        // The third sort-order entry is offered only while the sort column is -1, and the count
        // check keeps it from being added twice.
        if (i == -1 && sortOrderCombo.getItemCount() < 3) {
            sortOrderCombo.addItem(bundle.getString("prjset.button"));
        } 
        i = settings.getVisibilitySortOrder();
        try {
            // An index with no entry, such as 2 when only two entries exist, makes
            // setSelectedIndex throw; the exception is swallowed and the previous selection stays.
            sortOrderCombo.setSelectedIndex(i);
        } catch (Exception ignored) {
        }

        // Created only once, because orderBy changes call this method again and would otherwise
        // stack duplicate listeners.
        if (sortListener == null) {
            sortListener = new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    if (settings.getVisibilitySortColumn() == -1) {
                        if (sortOrderCombo.getItemCount() < 3) {
                            sortOrderCombo.addItem(bundle.getString("prjset.button"));
                        }
                    } 
                    else {
                        // A real column was chosen, so the third entry is dropped; only index 2 is
                        // removed.
                        if (sortOrderCombo.getItemCount() == 3) {
                            sortOrderCombo.removeItemAt(2);
                        }
                    }
                }
            };
            sortColumnCombo.addActionListener(sortListener);
        }
    }

    /**
     * Show a dialog for selecting which columns to show in this report.
     */
    private void showSelectColumnsDialog() {
        // Stays null unless the setup dialog returns 0; any other result leaves both the order and
        // the flags unchanged.
        boolean[] columns = null;
        SelectItemsAndOrder setup = new SelectItemsAndOrder(
                AbstractUserInterface.GetMainFrame(), bundle, VisibilityTableOutputPanel.labelKeys, 
                settings.getVisibilityColumnOrder(), settings.getVisibilityEnabledColumns(), 
                LocalizedStrings.getString(bundle, "select.items.visibility"), 
                VisibilityTableOutputPanel.columnOrder);
        int res = setup.Show();
        if (res == 0) {
            columns = setup.GetSelect();
            settings.setVisibilityColumnOrder(setup.GetOrder());
        }

        // update the enabled columns
        if (columns != null)
            settings.setVisibilityEnabledColumns(columns);
    }

    /**
     * Check the all columns check box.
     */
    private void selectAllColumns() {
        // Unchecking keeps the existing flags. Checking replaces them with a new array of the same
        // length, all true; for example, 17 entries give 17 trues.
        boolean[] columns = settings.getVisibilityEnabledColumns();
        selectColumnsButton.setEnabled(!selectColumnsCheckBox.isSelected());
        if (selectColumnsCheckBox.isSelected()) {
            boolean[] newColumns = new boolean[columns.length];
            for (int i = 0; i < newColumns.length; i++) {
                newColumns[i] = true;
            }
            settings.setVisibilityEnabledColumns(newColumns);
        }
    }

    /**
     * Restore the settings from the copy taken when the panel was created and close the dialog.
     */
    private void saveAndClose() {

        // update the column order and enabled columns
        settings.setVisibilityColumnOrder(workingSettings.getVisibilityColumnOrder());
        // Every field this panel edits is copied back from the snapshot, which undoes all changes
        // made since construction. OK does not call this method, so the live edits are kept there.
        settings.setVisibilityEnabledColumns(workingSettings.getVisibilityEnabledColumns());

        // the order by and sort state
        settings.setVisibilitySortColumn(workingSettings.getVisibilitySortColumn());
        settings.setVisibilitySortOrder(workingSettings.getVisibilitySortOrder());
        settings.setVisibilityGrouping(workingSettings.getVisibilityGrouping());

        // the filter and position 
        settings.setVisibilityFilter(workingSettings.getVisibilityFilter());
        settings.setVisibilityPosition(workingSettings.getVisibilityPosition());
        
        // overview data
        settings.setOverviewVisibility(workingSettings.isOverviewVisibility());
        
        // hide data
        settings.setHideData(workingSettings.isHideData());
        // The per-SE choice is also restored, though nothing in this panel edits it.
        settings.setVisibilityPerSE(workingSettings.isVisibilityPerSE());
	    
        // close the dialog and release the resource
        dialog.setVisible(false);
        dialog.dispose();
    }
    
    /**
     * Update state based on <code>perInputCheckBox</code> state.
     */
    private void updatePerInputState() {
    	// Returns when the type-2 check boxes were not built. hideDataCheckBox is created in the
    	// same branch, so it is present past this point.
    	if (perInputCheckBox == null)
    		return;
    	
    	// Per-input on disables the filter, sort, position and column controls and enables hide
    	// data. The setup button also needs select-columns unchecked, and the flag is written to
    	// settings as well.
    	boolean enable = !perInputCheckBox.isSelected();
    	filterCombo.setEnabled(enable);
    	orderByCombo.setEnabled(enable);
    	sortColumnCombo.setEnabled(enable);
    	sortOrderCombo.setEnabled(enable);
    	selectColumnsCheckBox.setEnabled(enable);
    	positionCombo.setEnabled(enable);
        selectColumnsButton.setEnabled(enable && !selectColumnsCheckBox.isSelected());
    	settings.setOverviewVisibility(!enable);
    	hideDataCheckBox.setEnabled(!enable);
    }
    
    /**
     * Update state based on <code>hideDataCheckBox</code> state.
     */
    private void updateHideDataState() {
    	if (hideDataCheckBox == null)
    		return;
    	
    	boolean enable = hideDataCheckBox.isSelected();
    	// Writes the check box state into the live settings.
    	settings.setHideData(enable);
    }

    /**
     * Command listener - handler for all visibility panel buttons.
     */
    private class CommandListener implements ActionListener {
        public void actionPerformed(ActionEvent e) {
            String command = e.getActionCommand();
            // Only closes the dialog, because every edit was already written to settings as it was
            // made.
            if (command.equals(okLabel)) {
                dialog.setVisible(false);
                dialog.dispose();
            } else if (command.equals(cancelLabel)) {
                // execute the cancel command
                saveAndClose();
            } else if (command.equals(setupLabel)) {
                // show the setup columns dialog
                showSelectColumnsDialog();
            } else if (command.equals(selectColumnsLabel)) {
                // check the all columns check box
                selectAllColumns();
            } else if (command.equals(sortColumnCommand)) {
                Integer key = (Integer)sortColumnCombo.getSelectedItem();
                // A null selection is ignored, so the stored value stays unchanged.
                if (key != null) {
                    settings.setVisibilitySortColumn(key);
                }
            } else if (command.equals(sortOrderCommand)) {
                int i = sortOrderCombo.getSelectedIndex();
                settings.setVisibilitySortOrder(i);
            } else if (command.equals(orderByCommand)) {
                int i = orderByCombo.getSelectedIndex();
                settings.setVisibilityGrouping(i);
                // Re-reads the grouping and sort state from settings so that the combos match
                // after the change.
                refreshSortOptions();
            } else if (command.equals(setFilterCommand)) {
                Integer key = (Integer)filterCombo.getSelectedItem();
                if (key != null) {
                    settings.setVisibilityFilter(key);
                }
            } else if (command.equals(setPositionCommand)) {
                Integer i = (Integer)positionCombo.getSelectedItem();
                // Stores 0 or 1, the two values held by positionCombo.
                if (i != null) {
                    settings.setVisibilityPosition(i);
                }
            } else if (command.equals(perInputLabel)) {
            	updatePerInputState();
            	
            } else if (command.equals(hideDataLabel)) {
            	updateHideDataState();
            }
        }
    }
    
    /**
     * Class for rendering Position Items
     */
    private static class PositionRenderer implements ListCellRenderer {
        // The text field that renders the text
    	private JTextField textField;
    	
    	// constructor
    	public PositionRenderer() {
    		// A borderless text field reused for every cell; its width of 20 columns sets the
    		// preferred size.
    		textField = new JTextField(20);
    		textField.setBorder(BorderFactory.createEmptyBorder());
    	}

    	/* 
    	 * @see javax.swing.ListCellRenderer#getListCellRendererComponent(javax.swing.JList, java.lang.Object, int, boolean, boolean)
    	 */
        public Component getListCellRendererComponent(JList list, Object value, 
                int index, boolean isSelected, boolean cellHasFocus) {

        	Integer position = (Integer)value;    		    		
    		// A null value returns the field with its previous text.
    		if(position == null)
    			return textField;
    		
    		String label = null;
    		// Only 0 means top; every other value gets the bottom label.
    		if (position == 0)
    			label = LocalizedStrings.getString(bundle, "at.report.top");
    		else
    			label = LocalizedStrings.getString(bundle, "at.report.bottom");
    		textField.setText(label);
    		
            if (isSelected) {
                textField.setForeground(list.getSelectionForeground());
                textField.setBackground(list.getSelectionBackground());
            } else {
                textField.setForeground(list.getForeground());
                textField.setBackground(list.getBackground());
            }
            // Opaque, so the background color set above is painted.
            textField.setOpaque(true);
            
            
            return textField;
        }
    }
}
