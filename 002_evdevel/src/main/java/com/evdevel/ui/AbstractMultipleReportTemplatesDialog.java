/*
 * Shows a modal dialog that lists report templates as check-box rows and generates the checked
 * ones, one after another, on a background thread. The constructor builds the panels first, which
 * creates the table model, and then loads a private copy of the templates. The filter panel
 * narrows the table by rebuilding its row wrappers from that full copy. Select All, Select None,
 * Invert and row clicks flip the selected flag on UIReportModelObject wrappers, which
 * ReportCellRenderer draws as check boxes. Generate asks the subclass for permission, then a
 * worker asks it for ReportOptions for each checked row and waits on each until it finishes,
 * stopping between reports once the shared cancelled flag is set.
 */
package com.evdevel.ui;

import com.evdevel.AbstractApplication;
import com.evdevel.BaseThread;
import com.evdevel.report.ReportOptions;
import com.evdevel.util.Message;
import com.evdevel.util.StringUtils;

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

/**
 * This abstract class contains the common Multiple Reports Dialog functionality.
 */
public abstract class AbstractMultipleReportTemplatesDialog
{
	/**
	 * Dialog components
	 */
	private JTable table;
	/**
	 * Holds wrappers for the rows currently shown, which after filtering may be a subset; the
	 * templates list below always keeps the full set that applyFilter rebuilds from.
	 */
	private TemplateTableModel tableModel;
	private ArrayList templates;
	/**
	 * Written on the Swing thread by Cancel or by closing the window, and read by the generation
	 * thread between reports; show() clears it each time the dialog opens.
	 */
	private boolean cancelled;
	protected JComboBox previewCombo;
	private JButton generateButton;
	private JButton helpButton;
	private JButton cancelButton;
	private JDialog dialog;
	protected com.evdevel.config.ReportSettings settings;
	private FilterPanel filterPanel;
	private JButton selectAllButton;
	private JButton selectNoneButton;
	private JButton invertButton;
	private ActionListener buttonHandler;
	
	/**
	 * Resource bundle
	 */
	private static final ResourceBundle bundle = AbstractApplication.GetResourceBundle();
	
	/**
	 * Constants
	 */
	public static final int PREVIEW_BY_TEMPLATE = 0;
	/**
	 * These values are both the combo box items and the argument passed to createReportOptions.
	 * The combo adds them in the order 0, 1, 2, so "by template" is the first entry and the one
	 * selected at the start.
	 */
	public static final int PREVIEW_ALL = 2;
	public static final int PREVIEW_NONE = 1;
	/**
	 * Command strings only need to be distinct, because ButtonHandler compares them with equals.
	 */
	private static final String SELECT_NONE_COMMAND = "1";
	private static final String SELECT_ALL_COMMAND = "2";
	private static final String INVERT_COMMAND = "3";
	private static final String GENERATE_COMMAND = "4";
	private static final String HELP_COMMAND = "5";
	private static final String CANCEL_COMMAND = "6";
	private com.evdevel.util.HelpSystem helpSystem;
	
	/**
	 * Constructor.
	 */
	public AbstractMultipleReportTemplatesDialog(Collection templates, com.evdevel.config.ReportSettings settings)
	{
		this.settings = settings;
		helpSystem = WindowUtils.GetHelpSystem();
		
		JFrame mainFrame = WindowUtils.GetFrame();
		// Modal, so setVisible(true) in show() blocks the caller until Cancel or the close box
		// hides the dialog.
		this.dialog = new JDialog(mainFrame, true);
		this.dialog.setTitle(Message.Arg(bundle, "generate.multiple.templates"));
		// Must run before the template loading below, because createContentPane is what creates
		// tableModel, the table and the buttons that later code uses.
		this.dialog.setContentPane(this.createContentPane());
		
		// handle close event
		this.dialog.addWindowListener(new WindowAdapter()
		{
			public void windowClosing(WindowEvent e)
			{
				// Closing the window counts as Cancel, so a running generation loop stops before
				// starting its next report.
				cancelled = true;
				dialog.setVisible(false);
			}
		});
		
		// A private copy of the full list, so applyFilter filters the complete set and not the
		// table's current subset.
		this.templates = new ArrayList();
		this.templates.addAll(templates);
		// Every template is wrapped as unselected, so the dialog opens with nothing checked.
		this.tableModel.setTemplates(templates);
		this.tableModel.fireTableDataChanged();
	}
	
	/**
	 * Set templates.
	 */
	public void setTemplates(Collection templates)
	{
		// Replaces both the full list and the table rows. All rows come back unchecked, and the
		// current filter text is not applied to the new rows here.
		this.templates.clear();
		this.templates.addAll(templates);
		this.tableModel.setTemplates(templates);
		this.tableModel.fireTableDataChanged();
	}

	/**
	 * Show the reports generation dialog.
	 */
	public void show()
	{
		// reset filter
		this.resetFilter();
		// enable all controls
		this.setControlsEnabled(true);
		// reset the cancel flag
		this.cancelled = false;

		// show modal dialog
		this.dialog.pack();
		// pack() fixes the width at the preferred size; the height is then forced to 400 pixels,
		// so the dialog height does not grow with the number of templates.
		Dimension dim = this.dialog.getSize();
		dim.height = 400;
		this.dialog.setSize(dim);
		this.dialog.setLocationRelativeTo(WindowUtils.GetFrame());
		this.dialog.setVisible(true);
	}
	
	/**
	 * Subclasses must implement this to return the customized options for their report generator.
	 * 	
	 * @param template the template to generate
	 * @param previewMode one of the PREVIEW_* constants
	 * @return the report options
	 */
	protected abstract ReportOptions createReportOptions(ReportTemplate template, int previewMode);
	
	/**
	 * Subclasses must implement this to say if the next generation is allowed or not.
	 */
	protected abstract boolean isGenerationAllowed();

	// build the dialog contents
	private JPanel createContentPane()
	{
		JPanel contentPanel = new JPanel(new BorderLayout());

		// create button handler
		this.buttonHandler = new ButtonHandler();
				
		// add report list panel
		contentPanel.add(this.createTemplateListPanel(), BorderLayout.CENTER);
		
		// add select panel
		contentPanel.add(this.createSelectionPanel(), BorderLayout.EAST);
		
		// add lower panels
		contentPanel.add(this.createPreviewPanel(), BorderLayout.SOUTH);

		return contentPanel;
	}
	
	/**
	 * Builds the heading, the filter panel and the table. The table is created before
	 * ReportCellRenderer because the renderer's constructor reads the table's colours.
	 */
	private JPanel createTemplateListPanel()
	{
		// create the template list panel
		JPanel panel = new JPanel(new GridBagLayout());

		// add "select the reports to generate" label
		GridBagConstraints gc = new GridBagConstraints();
		gc.gridy = 0;
		gc.gridx = 0;
		gc.insets = new Insets(4, 4, 4, 4);
		gc.anchor = GridBagConstraints.WEST;
		JLabel l = new JLabel(Message.Arg(bundle, "sel.reps.gen"));
		Font font = l.getFont();
		l.setFont(new Font("Dialog", Font.BOLD, font.getSize()));
		panel.add(l, gc);
		
		// add filter panel
		gc.gridy = 1;
		gc.fill = GridBagConstraints.HORIZONTAL;
		this.filterPanel = new FilterPanel(bundle);
		panel.add(this.filterPanel, gc);
		
		// add report list table
		this.tableModel = new TemplateTableModel();
		this.table = new JTable(this.tableModel);
		this.table.setShowGrid(false);
		// A zero preferred size hides the header of the single unnamed column.
		this.table.getTableHeader().setPreferredSize(new Dimension(0, 0));
		this.table.addMouseListener(new RowClickListener());
		// getColumnClass reports UIReportModelObject for the only column, so every cell is drawn
		// by ReportCellRenderer.
		this.table.setDefaultRenderer(UIReportModelObject.class, new ReportCellRenderer());
		TableScrollPane scrollPane = new TableScrollPane(this.table);
		gc.gridy = 2;
		gc.anchor = GridBagConstraints.CENTER;
		gc.gridwidth = 2;
		gc.gridheight = 2;
		// The non-zero weights let the scroll pane take all spare space when the dialog is
		// resized.
		gc.weightx = 2;
		gc.weighty = 2;
		gc.fill = GridBagConstraints.BOTH;
		panel.add(scrollPane, gc);

		return panel;
	}
	
	private JPanel createPreviewPanel()
	{
		// create the preview panel
		JPanel panel = new JPanel(new GridBagLayout());

		// add "preview mode:" label
		GridBagConstraints gc = new GridBagConstraints();
		gc.gridy = 0;
		gc.gridx = 0;
		gc.weightx = 2;
		gc.insets = new Insets(4, 4, 4, 4);
		gc.anchor = GridBagConstraints.WEST;
		JLabel l = new JLabel(Message.Arg(bundle, "preview.status") + " : ");
		Font font = l.getFont();
		// label should be bold
		l.setFont(new Font("Dialog", Font.BOLD, font.getSize()));
		panel.add(l, gc);
		
		// add preview mode combo box
		gc.gridy = 1;
		this.previewCombo = new JComboBox();
		// Items are Integers; PreviewModeRenderer and the generation loop both cast the selected
		// item back to Integer.
		this.previewCombo.addItem(StringUtils.toInteger(PREVIEW_BY_TEMPLATE));
		this.previewCombo.addItem(StringUtils.toInteger(PREVIEW_NONE));
		this.previewCombo.addItem(StringUtils.toInteger(PREVIEW_ALL));
		this.previewCombo.setRenderer(new PreviewModeRenderer());
		panel.add(this.previewCombo, gc);
		
		// add buttons panel
		JPanel buttonsPanel = new JPanel(new BorderLayout());
		buttonsPanel.setBorder(BorderFactory.createEmptyBorder());
		gc.gridy = 2;
		gc.fill = GridBagConstraints.HORIZONTAL;
		gc.anchor = GridBagConstraints.CENTER;
		panel.add(buttonsPanel, gc);
		
		// add help panel
		JPanel helpPanel = new JPanel(new GridBagLayout());
		buttonsPanel.add(helpPanel, BorderLayout.WEST);
		this.helpButton = new JButton(Message.Arg(bundle, "button.help"));
		try
		{
			// A failure to register help is only logged at INFO level, so the dialog is still
			// built without working help.
			this.helpSystem.registerHelp("printreports", this.helpButton);
		}
		catch (Exception e)
		{
			AbstractApplication.log(Level.INFO, "Failed to set help : " + e.getMessage(), e);
		}
		this.helpButton.setActionCommand(HELP_COMMAND);
		this.helpButton.addActionListener(this.buttonHandler);
		GridBagConstraints gc1 = new GridBagConstraints();
		gc1.gridy = 0;
		gc1.gridx = 0;
		gc1.anchor = GridBagConstraints.WEST;
		gc1.insets = new Insets(0, 0, 0, 0);
		helpPanel.add(this.helpButton, gc1);
		helpPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
		
		// add generate/cancel panel
		JPanel designPanel = new JPanel(new GridBagLayout());
		buttonsPanel.add(designPanel, BorderLayout.EAST);
		this.generateButton = new JButton(Message.Arg(bundle, "button.generate"));
		this.generateButton.setActionCommand(GENERATE_COMMAND);
		this.generateButton.addActionListener(this.buttonHandler);
		gc1.gridy = 0;
		gc1.gridx = 0;
		gc1.anchor = GridBagConstraints.EAST;
		gc1.insets = new Insets(0, 4, 0, 0);
		designPanel.add(this.generateButton, gc1);
		this.cancelButton = new JButton(Message.Arg(bundle, "button.cancel"));
		this.cancelButton.setActionCommand(CANCEL_COMMAND);
		this.cancelButton.addActionListener(this.buttonHandler);
		// Column 1 is left empty. Both buttons share the 4-pixel left inset set above.
		gc1.gridx = 2;
		designPanel.add(this.cancelButton, gc1);
		designPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
		
		return panel;
	}
	
	private JPanel createSelectionPanel()
	{
		JPanel selectPanel = new JPanel(new GridBagLayout());
		// create select buttons
		GridBagConstraints gc = new GridBagConstraints();
		gc.weightx = 1;
		gc.fill = GridBagConstraints.HORIZONTAL;
		gc.gridy = 0;
		gc.gridx = 0;
		gc.anchor = GridBagConstraints.WEST;
		gc.insets = new Insets(44, 4, 4, 4);
		this.selectAllButton = new JButton(Message.Arg(bundle, "sel.all"));
		this.selectAllButton.setActionCommand(SELECT_ALL_COMMAND);
		this.selectAllButton.addActionListener(this.buttonHandler);
		selectPanel.add(this.selectAllButton, gc);
		this.selectNoneButton = new JButton(Message.Arg(bundle, "sel.none"));
		this.selectNoneButton.addActionListener(this.buttonHandler);
		this.selectNoneButton.setActionCommand(SELECT_NONE_COMMAND);
		gc.gridy = 1;
		gc.insets = new Insets(0, 4, 4, 4);
		selectPanel.add(this.selectNoneButton, gc);
		this.invertButton = new JButton(Message.Arg(bundle, "sel.invert"));
		this.invertButton.addActionListener(this.buttonHandler);
		this.invertButton.setActionCommand(INVERT_COMMAND);
		gc.gridy = 2;
		selectPanel.add(this.invertButton, gc);
		
		// put buttons panel in another panel
		JPanel bottomPanel = new JPanel(new BorderLayout());
		bottomPanel.add(new JPanel(), BorderLayout.NORTH);
		bottomPanel.add(selectPanel, BorderLayout.CENTER);

		// put bottom panel in a panel
		JPanel tmpPanel = new JPanel(new BorderLayout());
		// BorderLayout.NORTH gives the button stack its preferred height, so the buttons stay at
		// the top and are not stretched down the side of the table.
		tmpPanel.add(bottomPanel, BorderLayout.NORTH);
		
		return tmpPanel;
	}
	
	// enable/disable all controls
	private void setControlsEnabled(boolean enabled)
	{
		// Cancel and Help are not part of this group, so Cancel stays usable while generation
		// runs.
		this.table.setEnabled(enabled);
		this.generateButton.setEnabled(enabled);
		this.selectAllButton.setEnabled(enabled);
		this.selectNoneButton.setEnabled(enabled);
		this.invertButton.setEnabled(enabled);
		this.previewCombo.setEnabled(enabled);
		this.filterPanel.setFilterEnabled(enabled);
	}
	
	// reset filter, clearing the filter text and resetting the filter mode (contains)
	private void resetFilter()
	{
		this.filterPanel.setFilterText("");
		// Mode 0 is the "contains" case in matchesFilter.
		this.filterPanel.setFilterMode(0);		
	}
	
	// generate all selected templates
	private void generateTemplates()
	{
		// The subclass can veto a run; in that case no controls are disabled and no thread is
		// started.
		if (!this.isGenerationAllowed())
		{
			return;
		}
		
		// disable all dialog controls while generating
		this.setControlsEnabled(false);
		
		// start generation thread
		BaseThread thread = new BaseThread()
		{
			public void run()
			{
				// The model's iterator walks a copy of the row list, so the loop sees a fixed set
				// of rows, but each row is the same wrapper object the table draws.
				Iterator it = tableModel.iterator();
				ReportOptions currentReportOptions = null;
				
			    final ProgressDialog progressDialog = new ProgressDialog(
				    			dialog, null, 
				    			Message.Arg(AbstractApplication.GetResourceBundle(), "reg.send.wait"), 
				    			false, false);
				
				// show the progress dialog and keep the controls disabled while generating
			    SwingUtilities.invokeLater(new Runnable()
				{									 
					public void run()
					{
						progressDialog.showDialog();
						// Run on the event thread together with showing the progress dialog, so
						// the controls are disabled again at that point.
						setControlsEnabled(false);
					}
				});
			    
				// cancelled is checked only between rows. A report that has already started is
				// still waited for until it finishes.
				while (it.hasNext() && !cancelled)
				{
					UIReportModelObject uiReport = (UIReportModelObject)it.next();
					if (uiReport == null)
					{
						// weird, report is null
						continue;
					}
					// Unchecked rows leave currentReportOptions null, so the wait block below is
					// skipped for them.
					if (uiReport.IsSelected())
					{
						// generate current selected report object
						uiReport.SetGenerating(true);
						table.repaint();
						// create the report options
						ReportTemplate template = uiReport.GetReportUITemplate();
						// The combo box is read again for every row, so a change of preview mode
						// applies to the next report. For example, with "preview all" selected,
						// item 2 maps to PREVIEW_ALL. An unknown value leaves the options null and
						// the row is skipped.
						switch (((Integer)previewCombo.getSelectedItem()).intValue())
						{
							case PREVIEW_ALL:
								currentReportOptions = createReportOptions(template, PREVIEW_ALL);
								break;
							case PREVIEW_NONE:
								currentReportOptions = createReportOptions(template, PREVIEW_NONE);
								break;
							case PREVIEW_BY_TEMPLATE:
								currentReportOptions = createReportOptions(template, PREVIEW_BY_TEMPLATE);
								break;
							default:
								break;
						}
					}
					if (currentReportOptions != null)
					{
						// wait until the current report is finished before going on
						while (!currentReportOptions.isFinished())
						{
							try
							{
							    // Polls once a second. An interrupt is swallowed and the wait goes
							    // on, so a report that never finishes keeps this thread here.
							    Thread.sleep(1000);
							}
							catch (InterruptedException ial)
							{
							}
						}
						System.gc();
						currentReportOptions.setActive(false);
						// Reset to null after each report so that the next, possibly unchecked,
						// row does not wait again on options that are already finished.
						currentReportOptions = null;
					}
					// Clears the bold "generating" look on this row once its report has finished.
					if (uiReport.IsGenerating())
					{
						uiReport.SetGenerating(false);
						table.repaint();
					}
				}
				
				// Hiding the progress dialog and re-enabling the controls are posted back to the
				// event thread after the last row or after a cancel.
				SwingUtilities.invokeLater(new Runnable()
				{									 
					public void run()
					{
						progressDialog.setDialogVisible(false);
						setControlsEnabled(true);
					}
				});
				
			}
		};
		thread.start();
	}

	/**
	 * Renderer for the preview mode combo box.
	 */
	static class PreviewModeRenderer extends DefaultListCellRenderer
	{
		public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
		{
			Integer previewMode = (Integer)value;
			if (previewMode == null)
			{
				return null;
			}
			// The superclass sets the selection colours; the text is then replaced with the
			// localized name of the mode. An unknown value keeps the superclass text.
			Component c = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
			switch (previewMode.intValue())
			{
				case PREVIEW_ALL:
					setText(Message.Arg(bundle, "preview.all"));
					break;
				case PREVIEW_NONE:
					setText(Message.Arg(bundle, "preview.none"));
					break;
				case PREVIEW_BY_TEMPLATE:
					setText(Message.Arg(bundle, "preview.by.template"));
					break;
				default:
					break;
			}
			return c;
		}
	}

	/**
	 * Panel used to filter out a template list, according to a filter mode.
	 */
	class FilterPanel extends com.evdevel.util.AbstractFilterPanel
	{
		public FilterPanel(ResourceBundle bundle)
		{
			super(bundle, true);
			this.initComponents();
		}

		/**
		 * Blank filter text matches everything. Example: for the name "Sales Q1" and filter "sal",
		 * mode 0 (contains) and mode 2 (begins with) match because case is ignored, while mode 1
		 * (exact) does not.
		 */
		private boolean matchesFilter(String objectString)
		{
			int filterMode = this.getFilterMode();
			String filterText = this.getFilterText();
			if (filterText.trim().length() == 0)
			{
				// null filtering
				return true;
			}
			String s = objectString;
			// do filtering
			switch (filterMode)
			{
				case 0:
					// contains
					return s.toLowerCase().indexOf(filterText.toLowerCase()) != -1;
				case 1:
					// exact match
					return s.toLowerCase().equals(filterText.toLowerCase());
				case 2:
					// begins with
					return s.toLowerCase().startsWith(filterText.toLowerCase());
				case 3:
					// regular expression
					try
					{
						// String.matches must match the whole name and is case-sensitive, so "sal"
						// does not match "Sales Q1" but "Sal.*" does. An invalid pattern throws,
						// which is caught, and then every row is shown.
						return s.matches(filterText);
					}
					catch (Exception e)
					{
						// ignore
						return true;
					}
				default:
					// Any mode outside 0 to 3 hides every row.
					return false;
			}
		}

		@Override
		public void applyFilter()
		{
			// Each call builds fresh, unselected wrappers, so checks made before the filter
			// changed are dropped, including on rows that stay visible.
			Iterator it = templates.iterator();
			ArrayList filteredTemplates = new ArrayList();
			while (it.hasNext())
			{
				ReportTemplate template = (ReportTemplate)it.next(); 
				if (this.matchesFilter(template.getName()))
				{
					filteredTemplates.add(template);
				}
			}
			tableModel.setTemplates(filteredTemplates);
			tableModel.fireTableDataChanged();
		}
	}
	
	/**
	 * Button command handler.
	 */
	private class ButtonHandler implements ActionListener
	{
		public void actionPerformed(ActionEvent actionEvent)
		{
			String command = actionEvent.getActionCommand();
			// Commands are dispatched by the action command string each button was given when it
			// was created.
			if (command.equals(GENERATE_COMMAND))
			{
				// action triggered by the "Generate" button.
				generateTemplates();
			}
			else if (command.equals(SELECT_ALL_COMMAND))
			{
				// action triggered by the "Select All" button.
				this.setAllSelected(true);
			}
			else if (command.equals(SELECT_NONE_COMMAND))
			{
				// action triggered by the "Select None" button.
				this.setAllSelected(false);
			}
			else if (command.equals(INVERT_COMMAND))
			{
				// action triggered by the "Invert Selection" button.
				boolean selected;
				// Only the rows in the model, which are the filtered ones, are flipped; templates
				// hidden by the filter are not in it.
				Iterator it = tableModel.iterator();
				while (it.hasNext())
				{
					UIReportModelObject uiReport = (UIReportModelObject)it.next(); 
					selected = uiReport.IsSelected();
					uiReport.SetSelected(!selected);
				}
				tableModel.fireTableDataChanged();
			}
			else if (command.equals(HELP_COMMAND))
			{
				try
				{
					// The Help command registers help on the button again; any failure is logged
					// and nothing else happens.
					helpSystem.registerHelp("printreports", helpButton);
				}
				catch (Exception e)
				{
					AbstractApplication.log(Level.INFO, "Help problem " + e.getMessage());
				}
			}
			else if (command.equals(CANCEL_COMMAND))
			{
				// Hides the modal dialog and sets the flag the generation thread checks before
				// each row.
				cancelled = true;
				dialog.setVisible(false);
			}
		}
		// set selected property of all rows to "selected"
		private void setAllSelected(boolean selected)
		{
			Iterator it = tableModel.iterator();
			while (it.hasNext())
			{
				((UIReportModelObject)it.next()).SetSelected(selected);
			}
			tableModel.fireTableDataChanged();
		}
	}

	/**
	 * TableCellRenderer used to display the selected state of each row.
	 */
	private class ReportCellRenderer extends JCheckBox implements TableCellRenderer
	{
		/**
		 * Both fonts are built once at the component's font size; the bold one is one point
		 * larger, to mark the row being generated.
		 */
		private final Font plainFont;
		private final Font boldFont;
		private final Color foreground;
		private final Color background;

		public ReportCellRenderer()
		{
			super();

			// initialize fonts, colors, etc.
			int fontSize = this.getFont().getSize();
			this.plainFont = new Font("Dialog", Font.PLAIN, fontSize);
			this.boldFont = new Font("Dialog", Font.BOLD, fontSize + 1);
			this.foreground = table.getForeground();
			this.background = table.getBackground();
		}
		
		/**
		 * A single check box is reused for every cell. The colours are reset to the table's own on
		 * each call, so a row's state shows only through the check mark and the bold font, never
		 * through the table's selection highlight.
		 */
		public Component getTableCellRendererComponent(JTable table_, Object value, boolean isSelected, boolean hasFocus, int row, int column)
		{
			UIReportModelObject modelObject = (UIReportModelObject)value;
			if (modelObject == null)
			{
				return this;
			}
			if (modelObject.GetReportUITemplate() == null)
			{
				return this;
			}
			this.setText(modelObject.GetReportUITemplate().getName());

			this.setForeground(this.foreground);
			this.setBackground(this.background);
			
			if (modelObject.IsGenerating())
			{
				this.setFont(this.boldFont);
			}
			else
			{
				this.setFont(this.plainFont);
			}
			
			this.setSelected(modelObject.IsSelected());
			return this;
		}
	}

	/**
	 * TableModel used to display and select report templates.
	 */
	private static class TemplateTableModel extends DefaultTableModel
	{
		//the number of selected templates
		private int selectedCount;
		
		public TemplateTableModel()
		{
			// create empty data vector
			this.dataVector = new Vector();
		}
		public TemplateTableModel(Collection templates)
		{
			// create the data vector
			this.dataVector = new Vector();
			Iterator it = templates.iterator();
			while (it.hasNext())
			{
				UIReportModelObject template = new UIReportModelObject((ReportTemplate)it.next(), false);
				this.dataVector.add(template);
			}
		}
		public void setTemplates(Collection templates)
		{
			this.dataVector.clear();
			Iterator it = templates.iterator();
			while (it.hasNext())
			{
				UIReportModelObject template = new UIReportModelObject((ReportTemplate)it.next(), false);
				this.dataVector.add(template);
			}
		}
		/**
		 * Returns an iterator over a copy of the row list, or over an empty list if there is no
		 * data vector, so callers can loop without touching the model's own Vector.
		 */
		public Iterator iterator()
		{
			return (this.dataVector == null ? 
					new ArrayList() : new ArrayList(this.dataVector)).iterator();
		}
		public int getColumnCount()			{ return 1; }
		public Class getColumnClass(int col){ return UIReportModelObject.class; }
		public Object getValueAt(int row, int col)
		{
			// Returns the whole wrapper, which ReportCellRenderer casts and reads.
			return this.dataVector.get(row);
		}
		public String getColumnName(int col){ return ""; }
		/**
		 * Out-of-range indexes give null instead of throwing; RowClickListener checks for that.
		 */
		public UIReportModelObject getObjectAt(int index)
		{
			if (index >= 0 && index < this.dataVector.size())
			{
				return (UIReportModelObject)this.dataVector.get(index);
			}
			return null;
		}
		//set get for the number of selected templates
		public int getSelectedCount()
		{
			return this.selectedCount;
		}
		public void setSelectedCount(int count)
		{
			// Negative counts are ignored. For example, from 0, setSelectedCount(-1) leaves the
			// count at 0. Only RowClickListener updates this count; the select buttons and
			// filtering do not.
			if (count >= 0)
			{
				this.selectedCount = count;
			}
		}
		/**
		 * No cell editor ever starts; the checked state is toggled only by RowClickListener and
		 * the select buttons.
		 */
		public boolean isCellEditable(int row, int col){ return false; }
	}

	/**
	 * Wrapper for a ReportTemplate, which additionally stores a boolean value,
	 * indicating whether the template is currently being generated or not.
	 */
	private static class UIReportModelObject
	{
		private boolean selected;
		private ReportTemplate template;
		private boolean generating;
		/**
		 * generating always starts false; the generation loop sets it and clears it around each
		 * report.
		 */
		public UIReportModelObject(ReportTemplate template, boolean selected)
		{
			this.template = template;
			this.selected = selected;
			this.generating = false;
		}
		public void SetGenerating(boolean generating)
		{
			this.generating = generating;
		}
		public boolean IsGenerating()
		{
			return this.generating;
		}
		public ReportTemplate GetReportUITemplate()
		{
			return this.template;
		}
		public boolean IsSelected()
		{
			return this.selected;
		}
		public void SetSelected(boolean selected)
		{
			this.selected = selected;
		}
	}
	
	/**
	 * Row click listener. Changes the "selected" state of the row object.
	 */
	private class RowClickListener extends MouseAdapter
	{
		public void mouseClicked(MouseEvent e)
		{
			// Reads the row that the click just selected in the table; -1 means the click did not
			// select a row.
			int row = table.getSelectedRow();
			if (row == -1)
			{
				return;
			}
			UIReportModelObject modelObject = tableModel.getObjectAt(row);
			if (modelObject == null)
			{
				return;
			}
			boolean selected = modelObject.IsSelected();
			modelObject.SetSelected(!selected);
			//increase or subtract from the selected templates counter
			if (modelObject.IsSelected())
			{
				// Keeps the model's count in step with this toggle, for example 2 becomes 3 when a
				// row gets checked and goes back to 2 when it is unchecked.
				tableModel.setSelectedCount(tableModel.getSelectedCount()+1);
			}
			else
			{
				tableModel.setSelectedCount(tableModel.getSelectedCount()-1);
			}
			//update the table
			table.repaint();
		}
	}
}
