/*
 * Shows a modal dialog that lists report templates as checkboxes, lets the user filter and select
 * them, and generates each selected one in turn through the subclass's generateReport. The
 * constructor builds the content pane, which creates the table model, and only then fills the
 * model from the given templates. The full list is kept in templates, while the model holds only
 * the rows that pass the filter. Generate, Cancel and the window close button share the cancelled
 * flag, which a background thread checks before each template; that thread reads the model's rows
 * and the preview choice and disables the controls while it runs.
 */
package com.evdevel.ui;

import com.evdevel.AbstractApplication;
import com.evdevel.GroupThread;
import com.evdevel.project.AbstractProject;
import com.evdevel.settings2.AbstractReportTemplate;
import com.evdevel.util.FilterPane;
import com.evdevel.util.HelpDialog;
import com.evdevel.util.LocalizedStrings;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.Vector;
import java.util.logging.Level;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellRenderer;

public abstract class AbstractMultipleReportTemplatesDialog {

	private JTable table;
	private UITemplatesTableModel templatesModel;
	/**
	 * Full, unfiltered template list; FilterComponent rebuilds the table model from it, so it must
	 * stay in step with whatever setTemplates or the constructor last supplied.
	 */
	private ArrayList templates;
	
	/**
	 * Set by Cancel or by closing the window, read by the generation thread before each template,
	 * and cleared again in show.
	 */
	private boolean cancelled;
	protected JComboBox previewCombo;
	private JButton generateButton;
	private JButton helpButton;
	private JButton cancelButton;
	private JDialog dialog;
	protected AbstractProject project;
	private FilterComponent filterComponent;
	private JButton selectAllButton;
	private JButton selectNoneButton;
	private JButton invertButton;
	private ActionListener actionListener;
	
	private static final ResourceBundle bundle = AbstractApplication.getResourceBundle();
	
	/**
	 * These values are the items of previewCombo and are passed unchanged to generateReport; the
	 * combo lists them in the order 0, 1, 2, which is by template, none, all.
	 */
	public static final int PREVIEW_BY_TEMPLATE = 0;
	public static final int PREVIEW_ALL = 2;
	public static final int PREVIEW_NONE = 1;
	private static final String SELECT_NONE_CMD = "1";
	private static final String SELECT_ALL_CMD = "2";
	private static final String INVERT_CMD = "3";
	private static final String GENERATE_CMD = "4";
	private static final String HELP_CMD = "5";
	private static final String CANCEL_CMD = "6";
	
	private HelpDialog helpDialog;
	
	/**
	 * createContentPane must run before the model is filled, because templatesModel is only
	 * created inside createTemplatesPanel.
	 */
	public AbstractMultipleReportTemplatesDialog(Collection colTemplates, AbstractProject prj){

		project = prj;
		
		helpDialog = AbstractUserInterface.getHelpDialog();
		JFrame frame = AbstractUserInterface.getMainFrame();
		dialog = new JDialog(frame, true);
		dialog.setTitle(LocalizedStrings.getString(bundle, "generate.multiple.templates"));
		dialog.setContentPane(createContentPane());
		
		dialog.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				cancelled = true;
				dialog.setVisible(false);
			}
		});
		
		templates = new ArrayList();
		templates.addAll(colTemplates);
		// Every row is built unselected, so a new dialog starts with nothing checked.
		templatesModel.SetUITemplates(colTemplates);
		templatesModel.fireTableDataChanged();
	}

	/**
	 * Replaces both the full list and the visible rows; because new row objects are built, all
	 * earlier checkmarks are lost.
	 */
	public void setTemplates(Collection colTemplates){
		templates.clear();
		templates.addAll(colTemplates);
		templatesModel.SetUITemplates(colTemplates);
		templatesModel.fireTableDataChanged();
	}
	
	/**
	 * The filter and control state are reset on each call, so a dialog reused after a cancel
	 * starts clean; since the dialog is modal, setVisible blocks until Cancel, close or another
	 * hide.
	 */
	public void show(){
		
		resetFilter();
		setControlsEnabled(true);
		cancelled = false;
		dialog.pack();
		
		Dimension d = dialog.getSize();
		// Only the height is forced, to 400 pixels; the width stays the packed width.
		d.height = 400;
		dialog.setSize(d);
		dialog.setLocationRelativeTo(AbstractUserInterface.getMainFrame());
		
		dialog.setVisible(true);
	}
	
	protected abstract AbstractReportTemplate generateReport(ReportUITemplate templ, int previewType);
	
	protected abstract boolean validateSelection();
	
	/**
	 * actionListener must exist before the panels are built, because each button registers it as
	 * it is created.
	 */
	private JPanel createContentPane(){
		
		JPanel cp = new JPanel(new BorderLayout());
		actionListener = new ButtonActionListener();
		cp.add(createTemplatesPanel(), BorderLayout.CENTER);
		cp.add(createSelectionPanel(), BorderLayout.EAST);
		cp.add(createStatusPanel(), BorderLayout.SOUTH);
		
		return cp;
	}
	
	private JPanel createTemplatesPanel(){
		
		JPanel tp = new JPanel(new GridBagLayout());
		GridBagConstraints cs = new GridBagConstraints();
		
		cs.gridy = 0;
		cs.gridx = 0;
		cs.insets = new Insets(4, 4, 4, 4);
		cs.anchor = GridBagConstraints.WEST;
		
		JLabel lab = new JLabel(LocalizedStrings.getString(bundle, "sel.reps.gen"));
		Font f = lab.getFont();
		lab.setFont(new Font("Dialog", Font.BOLD, f.getSize()));
		tp.add(lab, cs);
		
		cs.gridy++;
		cs.fill = GridBagConstraints.HORIZONTAL;
		filterComponent = new FilterComponent(bundle);
		tp.add(filterComponent, cs);
		
		templatesModel = new UITemplatesTableModel();
		table = new JTable(templatesModel);
		table.setShowGrid(false);
		// A zero-size header hides the column header of the single-column table.
		table.getTableHeader().setPreferredSize(new Dimension(0, 0));
		table.addMouseListener(new TableMouseListener());
		// Rows are rendered as checkboxes because getColumnClass always reports
		// UIReportModelObject.
		table.setDefaultRenderer(UIReportModelObject.class, new CellRenderer());
		
		CustomScrollPane jsp = new CustomScrollPane(table);
		
		// The scroll pane goes on row 2, below the label (row 0) and the filter (row 1), and takes
		// all the spare space through its weights and BOTH fill.
		cs.gridy = 2; 
		cs.anchor = GridBagConstraints.CENTER;
		cs.gridwidth = 2;
		cs.gridheight = 2;
		
		cs.weightx = cs.weighty = 2;
		cs.fill = GridBagConstraints.BOTH;
		tp.add(jsp, cs);
		
		return tp;
	}
	
	private JPanel createStatusPanel() {
		
		JPanel rp = new JPanel(new GridBagLayout());
		GridBagConstraints cs = new GridBagConstraints();
		
		JLabel label;
		cs.gridy = 0;
		cs.gridx = 0;
		cs.weightx = 2;
		cs.insets = new Insets(4, 4, 4, 4);
		cs.anchor = GridBagConstraints.WEST;
		
		label = new JLabel(LocalizedStrings.getString(bundle, "preview.status") + " : ");
		Font f = label.getFont();
		label.setFont(new Font("Dialog", Font.BOLD, f.getSize()));
		rp.add(label, cs);
		
		cs.gridy++;
		previewCombo = new JCombo();
		previewCombo.addItem(Integer.valueOf(PREVIEW_BY_TEMPLATE));
		previewCombo.addItem(Integer.valueOf(PREVIEW_NONE));
		previewCombo.addItem(Integer.valueOf(PREVIEW_ALL));
		previewCombo.setRenderer(new ComboRenderer());
		rp.add(previewCombo, cs);
		
		// control panel 
		JPanel cp = new JPanel(new BorderLayout());
		cp.setBorder(BorderFactory.createEmptyBorder());
		cs.gridy++;
		cs.fill = GridBagConstraints.HORIZONTAL;
		cs.anchor = GridBagConstraints.CENTER;
		rp.add(cp, cs);
		
		JPanel inner = new JPanel(new GridBagLayout());
		cp.add(inner, BorderLayout.WEST);
		
		// help button
		helpButton = new JButton(LocalizedStrings.getString(bundle, "button.help"));
	    try {
			helpDialog.enableButtonHelp("printreports", helpButton);
		} catch (Exception e) {
			// A failure to attach help is only logged, so the dialog still opens.
			AbstractApplication.log(Level.INFO, "Failed to set help : " + e.getMessage(), e);
		}
		helpButton.setActionCommand(HELP_CMD);
		helpButton.addActionListener(actionListener);
		// One constraints object is reused for both button panels; each value is set again before
		// use.
		GridBagConstraints inside = new GridBagConstraints();
		inside.gridy = 0;
		inside.gridx = 0;
		inside.anchor = GridBagConstraints.WEST;
		inside.insets = new Insets(0, 0, 0, 0);
		inner.add(helpButton, inside);
		
		// change border
		inner.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
		
		// inner panel
		JPanel lbox = new JPanel(new GridBagLayout());
		cp.add(lbox,  BorderLayout.EAST);
		
		// generate button
		generateButton = new JButton(LocalizedStrings.getString(bundle, "button.generate"));
		generateButton.setActionCommand(GENERATE_CMD);
		generateButton.addActionListener(actionListener);
		inside.gridy = 0;
		inside.gridx = 0;
		inside.anchor = GridBagConstraints.EAST;
		inside.insets = new Insets(0, 4, 0, 0);
		lbox.add(generateButton, inside);
		
		// cancel button
		cancelButton = new JButton(LocalizedStrings.getString(bundle, "button.cancel"));
		cancelButton.setActionCommand(CANCEL_CMD);
		cancelButton.addActionListener(actionListener);
		// Column 1 stays empty and collapses, so Cancel sits directly right of Generate with the
		// same 4-pixel left inset.
		inside.gridx += 2;
		lbox.add(cancelButton, inside);
		
		// change border
		lbox.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
		return rp;
	}
	
	private JPanel createSelectionPanel(){
		
		JPanel sp = new JPanel(new GridBagLayout());
		GridBagConstraints cs = new GridBagConstraints();
		
		cs.weightx = 1;
		cs.fill = GridBagConstraints.HORIZONTAL;
		cs.gridy = 0;
		cs.gridx = 0;
		cs.anchor = GridBagConstraints.WEST;
		// The 44-pixel top inset lowers the selection buttons; the panel is then put in the NORTH
		// of a BorderLayout so they keep their preferred height at the top of the east side.
		cs.insets = new Insets(44, 4, 4, 4);
		
		selectAllButton = new JButton(LocalizedStrings.getString(bundle, "sel.all"));
		selectAllButton.setActionCommand(SELECT_ALL_CMD);
		selectAllButton.addActionListener(actionListener);
		sp.add(selectAllButton, cs);
		
		selectNoneButton = new JButton(LocalizedStrings.getString(bundle, "sel.none"));
		selectNoneButton.addActionListener(actionListener);
		selectNoneButton.setActionCommand(SELECT_NONE_CMD);
		
		cs.gridy++;
		cs.insets = new Insets(0, 4, 4, 4);
		sp.add(selectNoneButton, cs);

		invertButton = new JButton(LocalizedStrings.getString(bundle, "sel.invert"));
		invertButton.addActionListener(actionListener);
		invertButton.setActionCommand(INVERT_CMD);
		
		cs.gridy++;
		sp.add(invertButton, cs);

		JPanel bp = new JPanel(new BorderLayout());
		JPanel emptyP = new JPanel();
		bp.add(emptyP, BorderLayout.NORTH);
		bp.add(sp, BorderLayout.CENTER);
		
		JPanel fp = new JPanel(new BorderLayout());
		fp.add(bp, BorderLayout.NORTH);
		return fp;
	}
	
	/**
	 * Cancel and Help are not touched here, so they stay usable while generation runs and Cancel
	 * can stop the loop.
	 */
	private void setControlsEnabled(boolean enable){
		
		table.setEnabled(enable);
		
		generateButton.setEnabled(enable);
		
		selectAllButton.setEnabled(enable);
		selectNoneButton.setEnabled(enable);		
		invertButton.setEnabled(enable);
		
		previewCombo.setEnabled(enable);
		
		filterComponent.SetEnable(enable);
	}
	
	private void resetFilter(){
		
		filterComponent.SetFilterText("");
		// Index 0 is the "contains" criterion in Match.
		filterComponent.SetSelectedIndex(0);
	}
	
	/**
	 * validateSelection runs first; if it fails, nothing is disabled and no thread starts.
	 */
	private void generateSelected(){
		
		if(!validateSelection())
			return;
		
		setControlsEnabled(false);
		
		new GroupThread(){
			
			public void run(){

				// The iterator walks a copy of the row list, so a rebuild by the filter does not
				// disturb the loop, though each row is the same object the table shows.
				Iterator iter = templatesModel.GetUITemplatesIterator();
				if(iter == null)
					return;

				AbstractReportTemplate resp = null;
				ReportUITemplate rep = null;
				UIReportModelObject uirmo = null;
				Integer previewType;
				final PleaseWait waitDialog = new PleaseWait(dialog, null, 
						LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "reg.send.wait"), false, false);
				// The wait dialog is shown on the event thread, since Swing components must not be
				// changed from this worker thread.
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						waitDialog.showHidingParent();
						setControlsEnabled(false);
					}
				});

				// cancelled is checked only between templates, so a report already started is
				// waited for before the loop stops.
				while(iter.hasNext() && !cancelled){
					
					uirmo = (UIReportModelObject) iter.next();
					if(uirmo == null)
						continue;
					
					if(uirmo.IsSelected()){
						uirmo.SetGenerating(true);
						table.repaint();

						rep = uirmo.GetReportUITemplate();
						// The preview type is read again for each template, so a change in the
						// combo affects the templates that follow.
						previewType = (Integer)previewCombo.getSelectedItem();
						resp = generateReport(rep, previewType.intValue());
					}

					// resp is cleared after each wait, so unselected rows and null results from
					// generateReport skip the wait.
					if(resp != null){
						// wait until the report generation has finished
						while (!resp.isFlagV()) {
							try {
								Thread.sleep(1000);
							} catch (InterruptedException e1) {}
						}
						System.gc();
						resp.setFlagV(false);
						resp = null;
					}
					
					// Clears the bold "generating" look that CellRenderer gives a row while its
					// report is produced.
					if(uirmo.IsGenerating()){
						uirmo.SetGenerating(false);
						table.repaint();
					}
				}

				// Closing the wait dialog and re-enabling the controls are also queued on the
				// event thread, after all selected templates are done or cancel was seen.
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						waitDialog.closeDialog(false);
						setControlsEnabled(true);
					}
				});
			}
		}.start();
	}
		
		/** 
		 * Preview combo cell renderer
		 * 
		 *
		 */
		static class ComboRenderer extends DefaultListCellRenderer{
			
			/**
			 * A null value gives a null component; an integer outside the three constants keeps
			 * the default text set by super.
			 */
			public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus){
				
				Integer state = (Integer)value;
				if(state == null)
					return null;
				
				Component comp = super.getListCellRendererComponent(
								list, value, index, isSelected, cellHasFocus);
				
				switch(state.intValue()){
					case PREVIEW_BY_TEMPLATE:
						setText(LocalizedStrings.getString(bundle, "preview.by.template"));
					break;
					
					case PREVIEW_NONE:
						setText(LocalizedStrings.getString(bundle, "preview.none"));
					break;
					
					case PREVIEW_ALL:
						setText(LocalizedStrings.getString(bundle, "preview.all"));
					break;
				}
				return comp;
			}
		}
		
		/**
		 * Filtering of the templates list inside of this dialog
		 * 
		 *
		 */
		class FilterComponent extends FilterPane{
			
			/**
			 * Passing true and adding the default criteria gives the selector whose indexes Match
			 * handles as 0 to 3.
			 */
			public FilterComponent(ResourceBundle ln){
				super(ln, true);
				AddDefaultCriterias();
			}
			
			/**
			 * Returns true for a blank filter. Criteria 0 to 2 ignore case: filter "mon" matches
			 * "Monthly" for contains and starts with, but not for equals. The regular expression
			 * is case-sensitive and must match the whole name. A pattern that throws an exception
			 * lets every name through. Any other index matches nothing.
			 */
			private boolean Match(String val){
				int selIndex = GetSelectedIndex();
				String filter = GetFilterText();
				if(filter.trim().length() == 0)
					return true;
				
				String value = val;
				switch(selIndex){
					case 0: // contains
						return (value.toLowerCase().indexOf(filter.toLowerCase()) != -1);
					
					case 1: // equals
						return (value.toLowerCase().equals(filter.toLowerCase()));
					
					case 2: // starts with
						return value.toLowerCase().startsWith(filter.toLowerCase());
					
					case 3: // regular expression
						try{
							return value.matches(filter);
						} catch(Exception e){
							return true;
						}
				}
				return false;
			}
			
			/**
			 * Rebuilds the visible rows from the full list, so rows that reappear start unselected
			 * and earlier checks are lost.
			 */
			public void FilterData() {
				ReportUITemplate rep = null;
				Iterator iter = templates.iterator();
				ArrayList formTempls = new ArrayList();
				while(iter.hasNext()){
					rep = (ReportUITemplate) iter.next();
					if(Match(rep.GetName()))
						formTempls.add(rep);
				}

				templatesModel.SetUITemplates(formTempls);
				templatesModel.fireTableDataChanged();
			}
		}
		
		/**
		 * Table model for UI
		 * 
		 *
		 */
		private static class UITemplatesTableModel extends DefaultTableModel{

			/**
			 * Count kept by TableMouseListener clicks; select all, none, invert and rebuilding the
			 * rows do not change it.
			 */
			private int mSelRowNr;
			
			public UITemplatesTableModel(){
				super();
				dataVector = new Vector();
			}

			public void SetUITemplates(Collection reps){

				dataVector.clear();

				UIReportModelObject uirmo = null;
				ReportUITemplate rep = null;
				Iterator iter = reps.iterator();
				while(iter.hasNext()){

					rep = (ReportUITemplate)iter.next();
					uirmo = new UIReportModelObject(rep, false);
					dataVector.add(uirmo);
				}
			}

			public Iterator GetUITemplatesIterator(){

				// Returns a copy of the list, so callers can iterate while the model is rebuilt.
				Collection cols = (dataVector == null)? new ArrayList(): new ArrayList(dataVector);
				return cols.iterator();
			}

			public int getColumnCount(){
				return 1;
			}

			public Class getColumnClass(int col){
				return UIReportModelObject.class;
			}

			public Object getValueAt(int row, int col){

				return dataVector.get(row);
			}

			public boolean isCellEditable(int row, int col){ 
				return false; 
			}

			public String getColumnName(int col){
				return "";
			}

			/**
			 * Out-of-range rows give null instead of an exception, which TableMouseListener checks
			 * for.
			 */
			public UIReportModelObject GetRow(int row){

				if(row >= 0 && row < dataVector.size())
					return (UIReportModelObject)dataVector.get(row);
				return null;
			}

			public int GetSelRowCount(){
				return mSelRowNr;
			}

			/**
			 * Negative values are ignored, so a decrement from 0 to -1 leaves the count at 0.
			 */
			public void SetSelRowCount(int nr){
				if(nr >= 0)
					mSelRowNr = nr;
			}
		}
		
		/**
		 * Report model OBJECT
		 * 
		 *
		 */
		private static class UIReportModelObject {
			
			private boolean selected;
			private boolean generating;
			private ReportUITemplate template;
			
			public UIReportModelObject(ReportUITemplate tmpl, boolean sel){
				
				template = tmpl;
				selected = sel;
				generating = false;
			}
			
			public void SetGenerating(boolean gen){
				generating = gen;
			}
			
			public boolean IsGenerating(){
				return generating;
			}
			
			public ReportUITemplate GetReportUITemplate(){
				return template;
			}
			
			public boolean IsSelected(){
				return selected;
			}
			
			public void SetSelected(boolean val){
				selected = val;
			}
		}
		
		/**
		 * Cell renderer
		 * 
		 *
		 */
		private class CellRenderer extends JCheckBox implements TableCellRenderer{

			private final Font kPlainFont;
			private final Font kBoldFont;
			private final Color kForeColor;
			private final Color kBackColor;

			public CellRenderer(){
				super();
				int fontSize = getFont().getSize();
				kPlainFont = new Font("Dialog", Font.PLAIN, fontSize);
				// The bold font is one point larger, so the row being generated stands out.
				kBoldFont = new Font("Dialog", Font.BOLD, fontSize + 1);

				kForeColor = table.getForeground();
				kBackColor = table.getBackground();
			}

			/**
			 * One checkbox instance is reused for every cell; each call resets text, colours, font
			 * and tick so no state carries over from the row painted before.
			 */
			public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column){

				UIReportModelObject uirmo = (UIReportModelObject) value;
				if(uirmo == null)
					return this;

				if(uirmo.GetReportUITemplate() == null)
					return this;

				setText(uirmo.GetReportUITemplate().GetName());
				// The table's own colours are used whatever the selection state, so rows do not
				// show selection highlighting.
				setForeground(kForeColor);
				setBackground(kBackColor);

				if(uirmo.IsGenerating())
					setFont(kBoldFont);
				else
					setFont(kPlainFont);

				setSelected(uirmo.IsSelected());
				return this;
			}
		}

		/**
		 * Table mouse adapter
		 * 
		 *
		 */
		private class TableMouseListener extends MouseAdapter {

			/**
			 * Uses the table's selected row rather than the click point, so a click on the already
			 * selected row toggles that row again.
			 */
			public void mouseClicked(MouseEvent e) {

				int row = table.getSelectedRow();
				if (row == -1)
					return;
				UIReportModelObject uiso = templatesModel.GetRow(row);

				if(uiso == null)
					return;

				uiso.SetSelected(!uiso.IsSelected());
				if(uiso.IsSelected())
					templatesModel.SetSelRowCount(templatesModel.GetSelRowCount() + 1);
				else
					templatesModel.SetSelRowCount(templatesModel.GetSelRowCount() - 1);

				table.repaint();
			}
		}
		
		/**
		 * Button action listener
		 * 
		 *
		 */
		private class ButtonActionListener implements ActionListener {
			
			/**
			 * Select all, none and invert change the row objects the table shows, then
			 * fireTableDataChanged makes the table repaint them.
			 */
			public void actionPerformed(ActionEvent e) {

				String act = e.getActionCommand();
				if(act.equals(GENERATE_CMD))
					generateSelected();
				else if(act.equals(SELECT_ALL_CMD))
					setAllSelected(true);
				else if(act.equals(SELECT_NONE_CMD))
					setAllSelected(false);
				else if(act.equals(INVERT_CMD)){
					Iterator iter = templatesModel.GetUITemplatesIterator();
					while(iter.hasNext()){
						UIReportModelObject obj = (UIReportModelObject) iter.next();
						obj.SetSelected(!obj.IsSelected());
					}
					templatesModel.fireTableDataChanged();
				} 
				else if(act.equals(HELP_CMD)){
				
				    try {
						// The help button is wired to help again here rather than opening help
						// itself; failures are only logged.
						helpDialog.enableButtonHelp("printreports", helpButton);
					} catch (Exception e1) {
						AbstractApplication.log(Level.INFO, "Help problem " + e1.getMessage());
					}
				}
				else if (act.equals(CANCEL_CMD)) {
					// Hiding the dialog returns control from show, while a running generation loop
					// stops before its next template.
					cancelled = true;
					dialog.setVisible(false);
				}
			}

			private void setAllSelected(boolean val){
				
				Iterator iter = templatesModel.GetUITemplatesIterator();
				while(iter.hasNext()){
					UIReportModelObject obj = (UIReportModelObject) iter.next();
					obj.SetSelected(val);
				}
				templatesModel.fireTableDataChanged();
			}
		}
	}
