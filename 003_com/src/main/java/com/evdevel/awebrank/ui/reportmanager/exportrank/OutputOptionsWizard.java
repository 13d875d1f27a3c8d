/*
 * Provides the last step of the export wizard, where the user picks the file format, the ordered
 * list of exported columns, the filter, the CSV separator and quoting, and an optional command to
 * run after export. getPanel builds every control, then loadReport fills them from the host's
 * ReportTemplate. Most edits write straight back to that template: button clicks through
 * ButtonActionListener and saveToReport, and the filter, format, separator and quote controls
 * through their own listeners. The column table keeps its own vector of ExportRow objects, and
 * every reorder, add or remove ends in refreshLayout. isCompleted saves once more and then checks
 * the result, and getMessage reports the first failed check.
 */
package com.evdevel.awebrank.ui.reportmanager.exportrank;

import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.filters.ComplexFilterDialog;
import com.evdevel.awebrank.reports.ReportTemplate;
import com.evdevel.awebrank.reports.export2.TopSitesExportReport;
import com.evdevel.awebrank.reports.rank.ExportRankReport;
import com.evdevel.awebrank.ui.FilterCombo;
import com.evdevel.awebrank.ui.HeaderRenderer;
import com.evdevel.awebrank.ui.UserInterface;
import com.evdevel.awebrank.ui.reportmanager.ReportTypeItem;
import com.evdevel.settings2.AbstractReportTemplate;
import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.ui.JCombo;
import com.evdevel.ui.contexthelp.LinkList;
import com.evdevel.ui.wizard.WizardStep;
import com.evdevel.util.LocalizedStrings;
import com.evdevel.util.OsDetector;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumnModel;

public class OutputOptionsWizard implements WizardStep {

	/** The caller for this panel. */
	private ExportReportWizard host;

	private static final ResourceBundle resourceBundle = Application
			.getResourceBundle();

	/** Allows to choose the format to export to. */
	private JComboBox formatCombo;

	/** Table with the exported columns and their order. */
	private JTable layoutTable;

	/** Model for layoutTable. */
	private LayoutTableModel layoutTableModel;

	private JButton moveUpButton;

	/**
	 * Each ACTION_ string is an action command that ButtonActionListener compares by equals to
	 * choose the handler, so each value must stay distinct from the others.
	 */
	private static final String ACTION_MOVE_UP = "0";

	private JButton moveDownButton;

	private static final String ACTION_MOVE_DOWN = "1";

	/**
	 * Created lazily and shared, so the move, column, browse and command controls all report to
	 * one instance.
	 */
	private ButtonActionListener buttonListener;

	private JButton moveToTopButton;

	private static final String ACTION_MOVE_TO_TOP = "2";

	private JButton moveToBottomButton;

	private static final String ACTION_MOVE_TO_BOTTOM = "3";

	private JButton addColumnButton;

	private static final String ACTION_ADD_COLUMN = "4";
	
	private JButton removeColumnButton;
	
	private static final String ACTION_REMOVE_COLUMN = "7";

	/** Filters combo with built-in filters. */
	private FilterCombo filterCombo;

	/**
	 * Parallel to the first three SEPARATOR_LABELS entries, and index i of both refers to the same
	 * separator. The separator combo always holds these three items first and one custom slot
	 * after them.
	 */
	private static final String[] SEPARATORS = new String[] { "\t", ",", ";" };

	/**
	 * Holds one more entry than SEPARATORS. Its last entry labels the custom slot and is also the
	 * prefix shown before any user-defined separator.
	 */
	private static final String[] SEPARATOR_LABELS = new String[] {
			LocalizedStrings.getString(resourceBundle,
					"pref.report.csv.tabulator"),
			LocalizedStrings.getString(resourceBundle, "pref.report.csv.comma"),
			LocalizedStrings.getString(resourceBundle, "pref.report.csv.semicolon"),
			LocalizedStrings.getString(resourceBundle, "pref.report.csv.other") };

	private JCheckBox quotesCheckBox;

	private JComboBox separatorCombo;

	private JCheckBox execCommandCheckBox;

	private static final String ACTION_EXEC_COMMAND = "5";

	private JButton browseButton;

	private static final String ACTION_BROWSE = "6";

	private JTextField execParamsField;

	private JPanel separatorPanel;

	private JTextField execFileField;

	/** True when events from separatorCombo are handled by its listener. */
	private boolean separatorListenerActive = false;

	private static final int ERROR_NO_ROWS = 0;

	private static final int ERROR_NO_COMMAND = 1;

	/**
	 * -1 means no failed check is recorded. Otherwise it holds ERROR_NO_ROWS or ERROR_NO_COMMAND
	 * as set by isCompleted, and getMessage maps it to text.
	 */
	private int validationState = -1;

	public OutputOptionsWizard(ExportReportWizard creator) {
		host = creator;
		validationState = -1;
	}

	public Icon getIcon() {
		return null;
	}

	/**
	 * Saves the UI into the report first, so the checks and the stored settings both reflect what
	 * is on screen. validationState records which message getMessage should return.
	 */
	public boolean isCompleted() {
		saveToReport();
		// The checks run in order and stop at the first failure. An empty layout fails first, then
		// an empty separator, then a ticked command box with a blank file path.
		if (layoutTableModel.getRowCount() == 0) {
			validationState = ERROR_NO_ROWS;
			return false;
		}

		String separator = (String) separatorCombo.getSelectedItem();
		if (separator == null || separator.length() == 0) {
			// An empty separator sets the same state as an empty layout, so getMessage shows the
			// same text for both failures.
			validationState = ERROR_NO_ROWS;
			return false;
		}

		if (execCommandCheckBox.isSelected() &&
			execFileField.getText().trim().length() == 0)
		{
			validationState = ERROR_NO_COMMAND;
			return false;
		}

		return true;
	}

	/**
	 * Returns null while validationState is -1, which is how it stays between loadReport and the
	 * first failed isCompleted.
	 */
	public Object getMessage() {
		if (validationState == ERROR_NO_ROWS) {
			return LocalizedStrings.getString(resourceBundle,
					"export.report.notready.msg");
		} else if (validationState == ERROR_NO_COMMAND) {
			return LocalizedStrings.getString(resourceBundle,
				"export.report.command.notready.msg");
		}
		return null;
	}

	public int getMessageType() {
		return 0;
	}

	public String getMessageTitle() {
		return LocalizedStrings.getString(resourceBundle, "error");
	}

	public boolean isVisible() {
		return false;
	}

	public void onActivate() {
	}

	public JPanel getPanel() {
		// The format group sits in the first row and stays at its natural height. The second row
		// has both weights at 1, so the content panel takes all extra space.
		JPanel mainPanel = new JPanel(new GridBagLayout());
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.anchor = GridBagConstraints.NORTHWEST;
		gbc.gridy = 0;
		gbc.gridx = 0;
		mainPanel.add(createFormatGroup(), gbc);

		gbc.gridy++;
		gbc.weighty = 1;
		gbc.weightx = 1;
		gbc.fill = GridBagConstraints.BOTH;
		mainPanel.add(createContentPanel(), gbc);
		// Must run after createContentPanel, because loadReport fills the table model, add button,
		// filter combo, separator combo and command fields that it creates.
		loadReport(getReport());
		// separator options are disabled for format type 5
		setSeparatorOptionsEnabled(getReport().getExtension() != 5);
		return mainPanel;
	}

	public String getTitle() {
		return "";
	}

	public String getDescription() {
		return LocalizedStrings.getString(resourceBundle, "output.options");
	}

	public String getHelpText() {
		return "exportdata";
	}

	public LinkList getHelpContext() {
		return null;
	}

	public boolean isLastPage() {
		return true;
	}

	public void setActive(boolean isActive) {
	}

	private ReportTemplate getReport() {
		return host.getReportTemplate();
	}

	private JPanel createFormatGroup() {
		JPanel pan = new JPanel(new BorderLayout());
		pan.add(createFormatSelector(), BorderLayout.WEST);
		pan.setBorder(BorderFactory.createCompoundBorder(BorderFactory
				.createTitledBorder(LocalizedStrings.getString(resourceBundle,
						"file.format")), BorderFactory.createEmptyBorder(0, 5,
				3, 0)));
		return pan;
	}

	private JPanel createContentPanel() {
		JPanel pan = new JPanel(new GridLayout(1, 2, 2, 2));
		pan.add(createLayoutGroup());
		pan.add(createRightPanel());
		return pan;
	}

	/**
	 * Clears any earlier validation result, then turns the template's saved column indices into
	 * ExportRow objects. Row i gets position i, so a saved array such as {3, 0, 5} shows three
	 * rows numbered 1 to 3, in that order.
	 */
	private void loadReport(ReportTemplate report) {
		validationState = -1;

		int[] indices = report.getExportSelectedColumns();
		Vector vector = new Vector();
		for (int i = 0; i < indices.length; i++) {
			ExportRow row = new ExportRow(i, indices[i]);
			vector.add(row);
		}
		layoutTableModel.SetDataVector(vector);

		// The add button stays disabled while every column of the current report type is already
		// listed.
		addColumnButton.setEnabled(!isAllColumnsUsed());

		filterCombo.setSelectedItem(report.getFilter());
		// Passing the saved separator as both arguments puts a custom value into the fourth combo
		// slot and selects it. A built-in value leaves that slot empty.
		populateSeparators(report.getCsvSeparator(), report.getCsvSeparator());

		// setSelected in code does not run the checkbox's action listener, so
		// updateExecFieldsEnabled is called here to match the field state to the box.
		execCommandCheckBox.setSelected(report.isUseCommand());
		updateExecFieldsEnabled();
		execFileField.setText(report.getCommand());
		execParamsField.setText(report.getCommandParam());
	}

	/**
	 * Does nothing when the template is not a ReportTemplate instance.
	 */
	private void saveToReport() {
		ReportTemplate report = getReport();
		if (report == null)
			return;

		// set format
		ReportTypeItem reportInfo = (ReportTypeItem) formatCombo
				.getSelectedItem();
		// The chosen format's type number becomes the template's extension. This number decides
		// whether the separator options are enabled.
		host.getReportTemplate().setExtension(reportInfo.getType());
		report.setExtension(reportInfo.getType());

		// Rebuilds the column order from the table. Row order gives the export order, and each
		// row's column index gives the column written at that place.
		int rowCount = layoutTableModel.getRowCount();
		int[] indices = new int[rowCount];
		for (int i = 0; i < rowCount; i++) {
			ExportRow exportRow = (ExportRow) layoutTableModel.GetRow(i);
			indices[i] = exportRow.getColumnIndex().intValue();
		}

		// report type 8 is the rank export, 9 the top sites export
		if (host.getReportTemplate().getType() == 8) {
			report.setExportRankSelectedColumns(indices);
		} else if (host.getReportTemplate().getType() == 9) {
			report.setExportTopSitesSelectedColumns(indices);
		}

		// The filter combo's items are Integer filter ids, so the cast keeps that item type.
		report.setFilter(((Integer) filterCombo.getSelectedItem()).intValue());

		report.setCsvSeparator((String) separatorCombo.getSelectedItem());

		report.setUseCommand(execCommandCheckBox.isSelected());
		// The command path is trimmed before it is stored. The parameters are stored exactly as
		// typed.
		report.setCommand(execFileField.getText().trim());
		report.setCommandParam(execParamsField.getText());
	}

	private JPanel createCsvPanel() {
		separatorPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		separatorPanel.setBorder(BorderFactory.createEmptyBorder());
		JLabel csvText = new JLabel("CSV "
				+ LocalizedStrings.getString(resourceBundle,
						"pref.report.csv.separator"));
		separatorPanel.add(csvText);

		// The combo holds the raw separator strings. CSVSeparatorComboItemsRenderer turns them
		// into readable labels.
		separatorCombo = new JCombo();
		separatorCombo.setRenderer(new CSVSeparatorComboItemsRenderer());
		separatorCombo.addActionListener(new SeparatorComboListener());
		separatorPanel.add(separatorCombo);
		return separatorPanel;
	}

	private JPanel createSeparatorPanel() {
		JPanel panel = new JPanel(new GridBagLayout());
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.gridy = 0;
		gbc.gridx = 0;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.anchor = GridBagConstraints.WEST;
		gbc.weightx = 1;
		panel.add(createCsvPanel(), gbc);

		gbc.gridy++;
		panel.add(createQuotesCheckBox(), gbc);

		return panel;
	}

	private Component createQuotesCheckBox() {
		quotesCheckBox = new JCheckBox(LocalizedStrings.getString(resourceBundle,
				"inser.string.quotes"));
		// The listener is added before the saved state is applied. setSelected does not fire
		// action events, so the initial load does not reach InsertQuotesListener.
		quotesCheckBox.addActionListener(new InsertQuotesListener());
		quotesCheckBox.setSelected(getReport().isInsertIntoQuotes());

		return quotesCheckBox;
	}

	@SuppressWarnings("serial")
	private JPanel createCommandPanel() {
		JPanel panel = new JPanel(new BorderLayout());
		panel.setBorder(BorderFactory.createTitledBorder(LocalizedStrings
				.getString(resourceBundle, "export.rank.title.panel")));

		JPanel panel2 = new JPanel(new GridBagLayout());
		panel.add(panel2, BorderLayout.CENTER);

		GridBagConstraints gbc = new GridBagConstraints();
		gbc.gridy = 0;
		gbc.gridx = 0;
		gbc.insets = new Insets(4, 4, 4, 4);
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.anchor = GridBagConstraints.NORTHWEST;

		execCommandCheckBox = new JCheckBox(LocalizedStrings.getString(
				resourceBundle, "export.report.exec.command"));
		// Ticking the box only enables or disables the file, browse and parameter controls. The
		// shared listener then saves all settings.
		execCommandCheckBox.setActionCommand(ACTION_EXEC_COMMAND);
		execCommandCheckBox.addActionListener(getButtonListener());
		panel2.add(execCommandCheckBox, gbc);

		gbc.gridy = 1;
		gbc.insets = new Insets(0, 0, 0, 0);
		gbc.weightx = 1;

		panel2.add(createExecFilePanel(), gbc);

		return panel;
	}

	private JPanel createExecFilePanel() {
		JPanel mainPanel = new JPanel(new GridBagLayout());
		GridBagConstraints gbc = new GridBagConstraints();

		gbc.gridy = 0;
		gbc.gridx = 0;
		gbc.insets = new Insets(2, 2, 2, 2);
		gbc.anchor = GridBagConstraints.WEST;

		JLabel label = new JLabel(LocalizedStrings.getString(resourceBundle,
				"exec.file"));
		mainPanel.add(label, gbc);

		execFileField = new JTextField(20);
		gbc.gridx = 1;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.weightx = 1.0;
		mainPanel.add(execFileField, gbc);

		// The browse button puts the chosen file's absolute path into execFileField and leaves the
		// parameter field unchanged.
		browseButton = new JButton("...");
		browseButton.setToolTipText(LocalizedStrings.getString(resourceBundle,
				"pref.tab.reportdirbrowse"));
		browseButton.setActionCommand(ACTION_BROWSE);
		browseButton.addActionListener(getButtonListener());
		gbc.weightx = 0.0;
		gbc.gridx++;
		gbc.fill = GridBagConstraints.NONE;
		mainPanel.add(browseButton, gbc);

		label = new JLabel(LocalizedStrings.getString(resourceBundle,
				"exec.file.params"));
		gbc.gridx = 0;
		gbc.gridy++;
		mainPanel.add(label, gbc);

		execParamsField = new JTextField(15);
		gbc.gridx++;
		gbc.weightx = 1.0;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		mainPanel.add(execParamsField, gbc);

		JPanel panel = new JPanel(new BorderLayout());
		panel.add(mainPanel, BorderLayout.CENTER);
		return panel;
	}

	private JPanel createRightPanel() {
		JPanel panel = new JPanel(new GridBagLayout());
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.gridy = 0;
		gbc.gridx = 0;
		gbc.anchor = GridBagConstraints.WEST;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.weightx = 1;
		gbc.gridwidth = 1;
		panel.add(createFilterPanel(), gbc);

		gbc.gridy++;
		panel.add(createSeparatorPanel(), gbc);

		gbc.gridy++;
		panel.add(createCommandPanel(), gbc);

		gbc.gridy++;
		gbc.fill = GridBagConstraints.VERTICAL;
		gbc.weighty = 1;
		// The last cell takes all spare vertical space, which keeps the filter, separator and
		// command panels packed at the top.
		panel.add(Box.createVerticalBox(), gbc);

		return panel;
	}

	@SuppressWarnings("serial")
	private JPanel createLayoutPanel() {
		JPanel panel = new JPanel(new GridBagLayout());
		layoutTableModel = new LayoutTableModel();
		// The table shows one row per exported column. Column 0 is its 1-based place and column 1
		// is its title, and no cell can be edited.
		layoutTable = new JTable(layoutTableModel);
		layoutTable.getTableHeader().setDefaultRenderer(new HeaderRenderer());
		layoutTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		layoutTable.addMouseListener(new TableMouseListener());
		TableColumnModel tableModel = layoutTable.getColumnModel();
		tableModel.getColumn(0).setPreferredWidth(200);
		tableModel.getColumn(1).setPreferredWidth(800);
		layoutTable.getTableHeader().setResizingAllowed(false);
		layoutTable.getTableHeader().setReorderingAllowed(false);
		LayoutTableRenderer renderer = new LayoutTableRenderer();
		// The renderer is registered for both column classes that LayoutTableModel reports, so one
		// renderer draws every cell.
		layoutTable.setDefaultRenderer(Integer.class, renderer);
		layoutTable.setDefaultRenderer(String.class, renderer);
		JScrollPane scroll = new JScrollPane(layoutTable);
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.gridy = 0;
		gbc.gridx = 0;
		gbc.fill = GridBagConstraints.BOTH;
		gbc.anchor = GridBagConstraints.WEST;
		gbc.insets = new Insets(0, 0, 0, 0);
		gbc.weightx = 0.5;
		gbc.weighty = 0.5;

		panel.add(scroll, gbc);

		{// buttons panel
			JPanel buttonsPanel = new JPanel(new BorderLayout());
			gbc.weightx = 0;
			gbc.weighty = 0;
			gbc.gridy = 1;
			gbc.fill = GridBagConstraints.NONE;
			JPanel leftPanel = new JPanel();
			leftPanel.add(createMoveButtonPanel());
			leftPanel.setBorder(BorderFactory.createEmptyBorder());
			buttonsPanel.add(leftPanel, BorderLayout.WEST);
			buttonsPanel.add(createColumnButtonPanel(), BorderLayout.EAST);
			buttonsPanel.setBorder(BorderFactory.createEmptyBorder());
			panel.setBorder(BorderFactory.createEmptyBorder());
			panel.add(buttonsPanel, gbc);
		}

		// The move and remove buttons start disabled, because no row is selected yet.
		// TableMouseListener and refreshLayout turn them on and off later.
		setMoveButtonsEnabled(false);
		return panel;
	}

	private JPanel createColumnButtonPanel() {
		JPanel panel = new JPanel();
		Insets insets = new Insets(1, 1, 1, 1);
		// The add button opens a popup of the columns not yet listed. The remove button deletes
		// the selected rows that may be removed.
		addColumnButton = new JButton(UserInterface.addApiIcon);
		addColumnButton.setIconTextGap(0);
		addColumnButton.setMargin(insets);
		addColumnButton.setToolTipText(LocalizedStrings.getString(resourceBundle,
				"export.rank.addcolumn.tooltip"));
		addColumnButton.addActionListener(getButtonListener());
		addColumnButton.setActionCommand(ACTION_ADD_COLUMN);
		panel.add(addColumnButton);

		removeColumnButton = new JButton(UserInterface.removeApiIcon);
		removeColumnButton.setIconTextGap(0);
		removeColumnButton.setMargin(insets);
		removeColumnButton.addActionListener(getButtonListener());
		removeColumnButton.setToolTipText(LocalizedStrings.getString(
				resourceBundle, "export.rank.removecolumn.tooltip"));
		removeColumnButton.setActionCommand(ACTION_REMOVE_COLUMN);
		panel.add(removeColumnButton);

		panel.setBorder(BorderFactory.createEmptyBorder(0, 4, 0, 0));

		return panel;
	}

	private JPanel createMoveButtonPanel() {
		// The local variable hides the field, but both refer to the single listener from
		// getButtonListener.
		ButtonActionListener buttonListener = getButtonListener();

		URL urlDown = ClassLoader
				.getSystemResource("com/evdevel/ui/images/downarrow.png");
		ImageIcon imgDown = new ImageIcon(urlDown);

		URL urlUp = ClassLoader
				.getSystemResource("com/evdevel/ui/images/uparrow.png");
		ImageIcon imgUp = new ImageIcon(urlUp);

		moveUpButton = new JButton(imgUp);
		Dimension prefSize;
		// All four move buttons share one size: 24 by 22 pixels, or on macOS the up button's
		// natural preferred size.
		prefSize = new Dimension(24, 22);
		if (OsDetector.isMac()) {
			prefSize = moveUpButton.getPreferredSize();
		}
		moveUpButton.setPreferredSize(prefSize);

		URL urlMoveToTop = ClassLoader
				.getSystemResource("com/evdevel/ui/images/movetoparrow.png");
		ImageIcon imgToTop = new ImageIcon(urlMoveToTop);
		moveToTopButton = new JButton(imgToTop);
		moveToTopButton.setActionCommand(ACTION_MOVE_TO_TOP);
		moveToTopButton.setPreferredSize(prefSize);

		URL urlMoveToBottom = ClassLoader
				.getSystemResource("com/evdevel/ui/images/movebottomarrow.png");
		ImageIcon imgToBottom = new ImageIcon(urlMoveToBottom);
		moveToBottomButton = new JButton(imgToBottom);
		moveToBottomButton.setPreferredSize(prefSize);
		moveUpButton.setIconTextGap(0);
		moveToTopButton.addActionListener(buttonListener);
		moveToBottomButton.addActionListener(buttonListener);
		moveToBottomButton.setActionCommand(ACTION_MOVE_TO_BOTTOM);

		JPanel buttonPanel = new JPanel(new GridLayout(1, 3, 8, 0));

		moveDownButton = new JButton(imgDown);
		moveDownButton.setPreferredSize(prefSize);
		moveDownButton.setIconTextGap(0);
		moveDownButton.setActionCommand(ACTION_MOVE_DOWN);

		JPanel moveDownUpPanel = new JPanel(new GridLayout(1, 2, 2, 0));
		JPanel moveToTopBottomPanel = new JPanel(new GridLayout(1, 2, 2, 0));
		moveDownUpPanel.add(moveUpButton);
		moveDownUpPanel.add(moveDownButton);
		moveToTopBottomPanel.add(moveToTopButton);
		moveToTopBottomPanel.add(moveToBottomButton);
		buttonPanel.add(moveDownUpPanel);
		buttonPanel.add(moveToTopBottomPanel);
		moveUpButton.addActionListener(buttonListener);
		moveUpButton.setActionCommand(ACTION_MOVE_UP);
		moveDownButton.addActionListener(buttonListener);
		moveDownButton.setActionCommand(ACTION_MOVE_DOWN);
		buttonPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));

		return buttonPanel;
	}

	private JPanel createLayoutGroup() {
		JPanel panel = new JPanel(new BorderLayout());
		panel.setBorder(BorderFactory.createTitledBorder(LocalizedStrings
				.getString(resourceBundle, "layout")));
		panel.add(createLayoutPanel(), BorderLayout.CENTER);

		return panel;
	}

	private JPanel createFilterPanel() {
		JPanel filterPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 0));
		filterPanel.setBorder(BorderFactory.createTitledBorder(LocalizedStrings
				.getString(resourceBundle, "filters.and.sorting")));

		filterPanel.add(new JLabel(LocalizedStrings.getString(resourceBundle,
				"report.filter")
				+ ":"));
		// When the selection is -2, the complex filter dialog opens. Any other value is written to
		// the template as the filter id.
		filterCombo = new FilterCombo((byte) -1);
		filterCombo.SetAllFilters(null);
		filterCombo.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				AbstractReportTemplate reportTemplate = host.getReportTemplate();
				if (reportTemplate == null)
					return;

				int newValue;
				Integer selItem = (Integer) filterCombo.getSelectedItem();

				// -2 opens the complex filter dialog
				if (selItem.intValue() == -2) {
					JFrame ui = UserInterface.getMainFrame();
					ComplexFilterDialog cfd = new ComplexFilterDialog(ui);
					int id = cfd.ShowDialog();

					// -1 means the dialog was cancelled
					if (id != -1) {
						filterCombo.ResetItems(null, Application
								.GetStorage());
						filterCombo.setSelectedItem(id);
						newValue = id;
					} else {
						filterCombo.setSelectedItem(reportTemplate
								.getFilter());
						newValue = reportTemplate.getFilter();
					}
				} else {
					newValue = selItem.intValue();
				}

				reportTemplate.setFilter(newValue);
			}
		});
		filterPanel.add(filterCombo);
		return filterPanel;
	}

	private JPanel createFormatSelector() {
		JPanel formatPanel = new JPanel(new GridBagLayout());
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.anchor = GridBagConstraints.CENTER;
		gbc.insets = new Insets(0, 0, 0, 5);

		JLabel formatLabel = new JLabel(LocalizedStrings.getString(resourceBundle,
				"report.format"));
		gbc.gridx = 0;
		gbc.gridy = 0;
		formatPanel.add(formatLabel, gbc);
		gbc.insets = new Insets(0, 0, 0, 5);

		formatCombo = new JCombo();
		// Each int in this array becomes one format entry, labelled with getNameOf. The entry
		// equal to the template's current extension is preselected.
		int[] formats = host.getReportTemplate().getColumns();
		int selectedIndex = -1;
		for (int i = 0; i < formats.length; i++) {
			formatCombo
					.addItem(new ReportTypeItem(formats[i], host.getReportTemplate()
							.getNameOf(formats[i]), null));
			if (host.getReportTemplate().getExtension() == formats[i])
				selectedIndex = i;
		}

		// The preselection happens before the item listener is added, so it does not write back to
		// the template.
		if (selectedIndex != -1) {
			formatCombo.setSelectedIndex(selectedIndex);
		}

		formatCombo.setRenderer(new FormatsComboRenderer());
		formatCombo.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				ReportTypeItem formatType = (ReportTypeItem) formatCombo
						.getSelectedItem();
				ReportTemplate settings = getReport();
				// A format change reaches the template at once, without waiting for saveToReport.
				settings.setExtension(formatType.getType());

				// Item events can arrive before createContentPanel has built separatorPanel.
				// Without this return, setSeparatorOptionsEnabled would fail on the missing panel
				// and checkbox.
				if (separatorPanel == null)
					return;
				setSeparatorOptionsEnabled(settings.getExtension() != 5);
			}
		});
		gbc.gridx = 1;
		gbc.weightx = 1;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		formatPanel.add(formatCombo, gbc);

		gbc.weightx = 0;
		gbc.fill = GridBagConstraints.NONE;

		if (OsDetector.isWindows() && OsDetector.isJava15()) {
			gbc.gridx++;
			formatPanel.add(Box.createVerticalStrut(24), gbc);
		}

		return formatPanel;
	}

	private void setSeparatorOptionsEnabled(boolean enabled) {
		// The quotes checkbox sits outside separatorPanel, so it is toggled separately.
		AbstractUserInterface.setEnabledRecursive(separatorPanel, enabled, enabled);
		quotesCheckBox.setEnabled(enabled);
	}

	private ButtonActionListener getButtonListener() {
		if (buttonListener == null) {
			buttonListener = new ButtonActionListener();
		}
		return buttonListener;
	}

	private class ButtonActionListener implements ActionListener {

		/**
		 * Runs the handler for the action command, then always calls saveToReport, so every button
		 * leaves the template matching the screen. Unknown commands only save.
		 */
		public void actionPerformed(ActionEvent e) {
			String command = e.getActionCommand();
			if (command.equals(ACTION_ADD_COLUMN))
				showAddColumnMenu(e);
			else if (command.equals(ACTION_MOVE_UP))
				moveRowUp();
			else if (command.equals(ACTION_MOVE_DOWN))
				moveRowDown();
			else if (command.equals(ACTION_MOVE_TO_TOP))
				moveRowToTop();
			else if (command.equals(ACTION_MOVE_TO_BOTTOM))
				moveRowToBottom();
			else if (command.equals(ACTION_EXEC_COMMAND))
				updateExecFieldsEnabled();
			else if (command.equals(ACTION_BROWSE))
				browseExecFile();
			else if (command.equals(ACTION_REMOVE_COLUMN))
				removeSelectedColumns();
			saveToReport();
		}
	}

	/**
	 * The popup entry for upper panel.
	 */
	@SuppressWarnings("serial")
	private class AddNewExportColumn extends AbstractAction {
		/** The row this menu entry refers to. */
		private ExportRow mDataRow;

		/**
		 * Creates the entry with specified data row that it refers to.
		 */
		public AddNewExportColumn(ExportRow dr) {
			mDataRow = dr;
			int columnIndex = mDataRow.getColumnIndex();

			if (host.getReportTemplate().getType() == 8) {
				putValue(NAME, ExportRankReport.columnTitles[columnIndex]);
			} else if (host.getReportTemplate().getType() == 9) {
				putValue(NAME, TopSitesExportReport.COLUMN_HEADERS[columnIndex]);
			}
		}

		/**
		 * Adds currently selected data row to the layout panel table.
		 */
		public void actionPerformed(ActionEvent e) {
			// The vector from getDataVector is the model's live data, so the add changes the table
			// before refreshLayout renumbers and redraws it.
			Vector vector = layoutTableModel.getDataVector();
			if (vector == null) {
				vector = new Vector();
			}

			vector.add(mDataRow);

			refreshLayout(vector);
			saveToReport();
		}
	}

	@SuppressWarnings("serial")
	private void refreshLayout(Vector vector) {
		int[] idx = layoutTable.getSelectedRows();

		int size = vector.size();
		ExportRow row;
		for (int i = 0; i < size; i++) {
			row = (ExportRow) vector.get(i);
			if (row.getPosition().intValue() != i) {
				row.setPosition(i);
			}
		}

		layoutTableModel.SetDataVector(vector);

		// The last previously selected index is reselected only if it still exists. For example,
		// removing the last of three selected rows leaves index 2 of a two-row table, so the move
		// buttons are disabled instead.
		if (idx != null && idx.length >= 1
				&& idx[idx.length - 1] < layoutTableModel.getRowCount()) {
			layoutTable.changeSelection(idx[idx.length - 1], 1, false, false);
		} else {
			setMoveButtonsEnabled(false);
		}

		addColumnButton.setEnabled(!isAllColumnsUsed());
	}

	private void removeSelectedColumns()
	{
		// The selected rows are first kept as objects, because removing by index would shift every
		// later index after the first removal.
		int[] indices = layoutTable.getSelectedRows();
		
		Object[] selectedRows = new Object[indices.length];
		
		for (int crtIdx = 0; crtIdx < indices.length; ++crtIdx) {
			selectedRows[crtIdx] = layoutTableModel.GetRow(indices[crtIdx]);
		}
		
		ArrayList<String> nonRemovableColumns = new ArrayList<String>();
		
		StringBuffer nonRemovableColumnsMsg = new StringBuffer(); 
		
		for (int i = 0; i < selectedRows.length; i++) {
			if (selectedRows[i] instanceof ExportRow) {
				ExportRow exportRow = (ExportRow) selectedRows[i];

				int columnIndex = exportRow.columnIndex;
				
				// remove only removable columns
				if (host.getReportTemplate().getType() == 8) {
					if (ExportRankReport.isRankColumn(columnIndex)) {
						layoutTableModel.RemoveRow(selectedRows[i]);
					} else {
						nonRemovableColumns.add(ExportRankReport.columnTitles[columnIndex]);
					}
				} else if (host.getReportTemplate().getType() == 9) {
					if (TopSitesExportReport.isExtraColumn(columnIndex)) {
						layoutTableModel.RemoveRow(selectedRows[i]);
					} else {
						nonRemovableColumns.add(TopSitesExportReport.COLUMN_HEADERS[columnIndex]);
					}
				}							
			}
		}
		
		// RemoveRow fires no table event, so this refresh is what renumbers the rows and redraws
		// the table.
		refreshLayout(layoutTableModel.getDataVector());
		
		if (nonRemovableColumns.size() > 0) {
			
			// The titles of columns that could not be removed are joined with newlines into one
			// warning, for example "A\nB" for two titles.
			for (int crtIdx = 0; crtIdx < nonRemovableColumns.size(); ++crtIdx) {
				nonRemovableColumnsMsg.append(nonRemovableColumns.get(crtIdx));
				if (crtIdx != nonRemovableColumns.size() - 1) {
					nonRemovableColumnsMsg.append("\n");
				}
			}
			
			JOptionPane.showMessageDialog(
							UserInterface.getMainFrame(),
							LocalizedStrings.format(resourceBundle, 
									"export.report.nonmovable", nonRemovableColumnsMsg.toString()),
							LocalizedStrings.getString(resourceBundle, "warning"),
							JOptionPane.WARNING_MESSAGE);
		}		
	}
	
	/**
	 * Equality with the title count is the test, so it relies on the layout holding each column
	 * index at most once, which the add menu ensures by offering only missing indices.
	 */
	private boolean isAllColumnsUsed() {
		Vector dataVector = layoutTableModel.getDataVector();

		if (host.getReportTemplate().getType() == 8) {
			return (dataVector.size() == ExportRankReport.columnTitles.length);
		} else if (host.getReportTemplate().getType() == 9) {
			return (dataVector.size() == TopSitesExportReport.COLUMN_HEADERS.length);
		}

		return false;
	}

	private void showAddColumnMenu(ActionEvent e) {
		Vector dataVector = layoutTableModel.getDataVector();

		Vector vector = null;
		// Missing columns get positions counting up from the current row count. If the table holds
		// indices {0, 2} out of five, indices 1, 3 and 4 get positions 2, 3 and 4. refreshLayout
		// renumbers the one that is added.
		int numColumns = dataVector.size();

		if (host.getReportTemplate().getType() == 8) {
			for (int i = 0; i < ExportRankReport.columnTitles.length; i++) {
				boolean exists = false;
				Iterator iter = dataVector.iterator();
				while (iter.hasNext() && exists == false) {
					ExportRow row = (ExportRow) iter.next();
					if (row.getColumnIndex().intValue() == i) {
						exists = true;
					}
				}

				if (exists == false) {
					if (vector == null) {
						vector = new Vector();
					}
					vector.add(new ExportRow(numColumns++, i));
				}
			}
		}
		else if (host.getReportTemplate().getType() == 9) {
			for (int i = 0; i < TopSitesExportReport.COLUMN_HEADERS.length; i++) {
				boolean exists = false;
				Iterator iter = dataVector.iterator();
				while (iter.hasNext() && exists == false) {
					ExportRow row = (ExportRow) iter.next();
					if (row.getColumnIndex().intValue() == i) {
						exists = true;
					}
				}

				if (exists == false) {
					if (vector == null) {
						vector = new Vector();
					}
					vector.add(new ExportRow(numColumns++, i));
				}
			}
		}

		// vector stays null when every column is listed or the report type is neither 8 nor 9. The
		// popup then shows nothing.
		showAddColumnPopup(vector, (Component) e.getSource());
	}

	private void moveRowUp() {
		int row = layoutTable.getSelectedRow();
		if (row == -1 || row == 0)
			return;

		// Moves by swapping the column indices of two adjacent ExportRow objects, not the objects
		// themselves, so every row keeps its position.
		Vector vector = layoutTableModel.getDataVector();
		ExportRow toMove = (ExportRow) vector.get(row);
		ExportRow other = (ExportRow) vector.get(row - 1);

		int indexTemp = toMove.getColumnIndex().intValue();
		toMove.setColumnIndex(other.getColumnIndex());
		other.setColumnIndex(new Integer(indexTemp));

		refreshLayout(vector);
		// The selection follows the moved column to its new row.
		layoutTable.changeSelection(row - 1, 2, false, false);
	}

	private void moveRowDown() {
		int row = layoutTable.getSelectedRow();
		if (row == -1 || row == layoutTableModel.getDataVector().size() - 1)
			return;

		Vector vector = layoutTableModel.getDataVector();
		ExportRow toMove = (ExportRow) vector.get(row);
		ExportRow other = (ExportRow) vector.get(row + 1);

		int indexTemp = toMove.getColumnIndex().intValue();
		toMove.setColumnIndex(other.getColumnIndex());
		other.setColumnIndex(new Integer(indexTemp));

		refreshLayout(vector);
		layoutTable.changeSelection(row + 1, 2, false, false);
	}

	private void moveRowToTop() {
		int row = layoutTable.getSelectedRow();
		if (row == -1 || row == 0)
			return;

		int initialPos = 0;
		Vector vector = layoutTableModel.getDataVector();

		ExportRow toMove = (ExportRow) vector.get(row);
		Integer index = toMove.getColumnIndex();

		// Uses the row's stored position as its index, which holds because refreshLayout always
		// sets position equal to index. Each step passes the moved index one row up. With A, B, C,
		// D and C selected, the steps give A, C, B, D and then C, A, B, D.
		initialPos = toMove.getPosition();
		int indexTemp;
		while (initialPos > 0) {
			ExportRow rowSrc = (ExportRow) vector.get(initialPos);
			initialPos--;
			ExportRow rowDst = (ExportRow) vector.get(initialPos);

			indexTemp = rowDst.getColumnIndex().intValue();
			rowSrc.setColumnIndex(new Integer(indexTemp));
			rowDst.setColumnIndex(index);
		}

		refreshLayout(vector);
		layoutTable.changeSelection(0, 2, false, false);
	}

	private void moveRowToBottom() {
		int row = layoutTable.getSelectedRow();
		int size = layoutTableModel.getDataVector().size();
		if (row == -1 || row == size - 1)
			return;

		Vector vector = layoutTableModel.getDataVector();
		ExportRow toMove = (ExportRow) vector.get(row);
		Integer index = toMove.getColumnIndex();

		// The same swap walk as moveRowToTop, but moving down. With A, B, C, D and B selected, the
		// steps give A, C, B, D and then A, C, D, B, and the selection moves to the last row.
		int initialPos = toMove.getPosition();
		size = vector.size();
		while (initialPos < size - 1) {
			ExportRow rowSrc = (ExportRow) vector.get(initialPos);
			initialPos++;
			ExportRow rowDst = (ExportRow) vector.get(initialPos);

			int indexTemp = rowDst.getColumnIndex().intValue();
			rowSrc.setColumnIndex(new Integer(indexTemp));
			rowDst.setColumnIndex(index);
		}

		refreshLayout(vector);
		layoutTable.changeSelection(size - 1, 2, false, false);
	}

	@SuppressWarnings("serial")
	private void showAddColumnPopup(Vector vector, Component parent) {

		// An empty or null list returns without showing a menu.
		if (vector == null || vector.size() == 0) {
			return;
		}

		JPopupMenu pm = new JPopupMenu();
		Iterator iter = vector.iterator();
		while (iter.hasNext()) {
			ExportRow row = (ExportRow) iter.next();
			Action action = new AddNewExportColumn(row);
			pm.add(action);
		}

		// The popup is placed on the add button, offset by the button's own bounds origin.
		Rectangle bounds = parent.bounds();
		pm.show(parent, (int) bounds.getX(), (int) bounds.getY());

	}

	private void updateExecFieldsEnabled() {
		boolean enabled = execCommandCheckBox.isSelected();
		execFileField.setEnabled(enabled);
		browseButton.setEnabled(enabled);
		execParamsField.setEnabled(enabled);
	}

	private void browseExecFile() {
		JFileChooser fileChooser = new JFileChooser();
		int result = fileChooser.showOpenDialog(host.getWizard().getFrame());
		File selected = fileChooser.getSelectedFile();
		// The path changes only when the user confirms a file. Cancelling keeps the existing text.
		if (result == JFileChooser.APPROVE_OPTION && selected != null) {
			execFileField.setText(selected.getAbsolutePath());
		}
	}

	/**
	 * Returns the slot of a built-in separator. Null maps to 0, the tab slot, and any other
	 * string, including the empty one, gives -1.
	 */
	private int indexOfSeparator(String separator) {
		if (separator == null)
			return 0;
		for (int i = 0; i < SEPARATORS.length; i++) {
			if (SEPARATORS[i].equals(separator)) {
				return i;
			}
		}

		return -1;
	}

	static class FormatsComboRenderer extends DefaultListCellRenderer {
		public Component getListCellRendererComponent(JList list, Object value,
				int index, boolean isSelected, boolean cellHasFocus)
		{
			JLabel label = (JLabel) super.getListCellRendererComponent(list,
					value, index, isSelected, cellHasFocus);

			ReportTypeItem formatType = (ReportTypeItem) value;
			label.setText(formatType.getLabel());
			return label;
		}
	}
		
	/**
	 * Pairs a row's place in the layout (position, 0-based) with the report column it exports
	 * (columnIndex). Moves change columnIndex, and refreshLayout resets position.
	 */
	static class ExportRow {
		private Integer position;

		private Integer columnIndex;

		public ExportRow(int p, int i) {
			position = new Integer(p);
			columnIndex = new Integer(i);
		}

		public Integer getPosition() {
			return position;
		}

		public void setPosition(Integer pos) {
			this.position = pos;
		}

		public Integer getColumnIndex() {
			return columnIndex;
		}

		public void setColumnIndex(Integer column) {
			this.columnIndex = column;
		}
	}

	@SuppressWarnings("serial")
	private static class LayoutTableModel extends DefaultTableModel {

		public LayoutTableModel() {
			columnIdentifiers = new Vector();
			columnIdentifiers.add(LocalizedStrings.getString(resourceBundle,
					"help.index"));
			columnIdentifiers.add(LocalizedStrings.getString(resourceBundle,
					"export.report.table.column"));

			dataVector = new Vector();
		}

		/**
		 * Installs the given vector itself, so later changes to it through getDataVector show up
		 * here. The change event makes the table redraw.
		 */
		public void SetDataVector(Vector vector) {
			dataVector = vector;
			fireTableDataChanged();
		}

		public boolean isCellEditable(int row, int column) {
			return false;
		}

		/**
		 * Removes by the row object and fires no event. Callers must refresh afterwards, as
		 * removeSelectedColumns does through refreshLayout.
		 */
		public void RemoveRow(Object _row) {
			if (_row == null)
				return;
			dataVector.remove(_row);
		}

		public Class getColumnClass(int column) {
			if (column == 0) {
				return Integer.class;
			}
			return String.class;
		}

		public Object GetRow(int i) {
			return dataVector.get(i);
		}

		public Object getValueAt(int row, int column) {
			ExportRow exRow = (ExportRow) dataVector.get(row);
			Object obj = null;
			if (column == 0) {
				obj = exRow.getPosition();
			} else if (column == 1) {
				obj = exRow.getColumnIndex();
			}
			return obj;
		}
	}

	@SuppressWarnings("serial")
	private class LayoutTableRenderer extends DefaultTableCellRenderer {
		public Component getTableCellRendererComponent(JTable table,
				Object value, boolean isSelected, boolean hasFocus, int row,
				int column)
		{
			// Reads the ExportRow from the model by row index instead of using the cell value.
			// Column 0 shows the position plus one, so position 0 is shown as "1".
			ExportRow rawRow = (ExportRow) layoutTableModel.GetRow(row);
			if (column == 0) {
				setText(Integer.toString(rawRow.getPosition().intValue() + 1));
				setHorizontalAlignment(CENTER);
			} else {
				setHorizontalAlignment(LEFT);
				int columnIndex = rawRow.getColumnIndex();

				// Column 1 shows the title of the row's column index, taken from the rank or
				// top-sites title table that matches the report type.
				if (host.getReportTemplate().getType() == 8) {
					setText(ExportRankReport.columnTitles[columnIndex]);
				} else if (host.getReportTemplate().getType() == 9) {
					setText(TopSitesExportReport.COLUMN_HEADERS[columnIndex]);
				}
			}

			if (isSelected) {
				setBackground(table.getSelectionBackground());
				setForeground(table.getSelectionForeground());
			} else {
				setBackground(table.getBackground());
				setForeground(table.getForeground());
			}
			return this;
		}
	}

	private class TableMouseListener extends MouseAdapter {
		public void mouseClicked(MouseEvent e) {
			updateButtonStates();
		}

		public void mouseReleased(MouseEvent e) {
			updateButtonStates();
		}

		/**
		 * Enables the move and remove buttons after a mouse click or release whenever a row is
		 * selected.
		 */
		private void updateButtonStates() {
			int selectedRow = layoutTable.getSelectedRow();
			setMoveButtonsEnabled(selectedRow != -1);
		}
	}

	private void setMoveButtonsEnabled(boolean enabled) {
		moveToBottomButton.setEnabled(enabled);
		moveDownButton.setEnabled(enabled);
		moveToTopButton.setEnabled(enabled);
		moveUpButton.setEnabled(enabled);
		removeColumnButton.setEnabled(enabled);
	}

	/**
	 * Rebuilds the combo as tab, comma and semicolon, then a fourth slot. That slot holds
	 * firstSeparator when it is not built-in, or "" otherwise. The listener is off during the
	 * rebuild, so the adds and the final selection do not trigger onSeparatorChanged.
	 */
	private void populateSeparators(String firstSeparator, String select) {
		separatorListenerActive = false;
		separatorCombo.removeAllItems();
		int sepFirstIdx = indexOfSeparator(firstSeparator);
		for (int i = 0; i < SEPARATORS.length; i++) {
			separatorCombo.addItem(SEPARATORS[i]);
		}
		if (sepFirstIdx == -1) {
			separatorCombo.addItem(firstSeparator);
		} else {
			separatorCombo.addItem("");
		}
		if (select != null) {
			separatorCombo.setSelectedItem(select);
		}
		separatorListenerActive = true;
	}

	private class SeparatorComboListener implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			onSeparatorChanged();
		}

		/**
		 * A double quote is refused while quoting is on, which matches InsertQuotesListener
		 * refusing quoting while the separator is a double quote.
		 */
		private boolean isValidSeparator(String separator) {
			if (separator.length() == 0)
				return false;
			if (separator.equals("\"") && getReport().isInsertIntoQuotes())
				return false;
			return true;
		}

		private void onSeparatorChanged() {
			if (!separatorListenerActive)
				return;
			ReportTemplate settings = getReport();
			if (settings == null) {
				return;
			}

			// An index of 3 or more means the custom slot was chosen, so the user is always asked
			// for a separator, even when a custom one is already shown.
			if (separatorCombo.getSelectedIndex() >= SEPARATORS.length) {
				String userSep = JOptionPane.showInputDialog(host.getWizard()
						.getFrame(), "");
				if (userSep == null || !isValidSeparator(userSep)) {
					// On cancel or an invalid entry, the combo returns to the template's stored
					// separator with the listener off, and nothing is saved.
					separatorListenerActive = false;
					separatorCombo.setSelectedItem(settings.getCsvSeparator());
					separatorListenerActive = true;
					return;
				}
				// A valid entry rebuilds the combo with it in the fourth slot and selects it, so
				// the line below stores the new value.
				populateSeparators(userSep, userSep);
			}
			settings.setCsvSeparator((String) separatorCombo.getSelectedItem());
		}
	}

	private class CSVSeparatorComboItemsRenderer extends
			DefaultListCellRenderer {
		public Component getListCellRendererComponent(JList list, Object value,
				int index, boolean isSelected, boolean cellHasFocus)
		{
			String text;
			String separator = (String) value;
			int sepIdx = indexOfSeparator(separator);
			// The custom slot is drawn as the last label, a space and the raw value. The empty
			// placeholder slot shows the label followed by just a space.
			if (sepIdx == -1) {
				// custom separator
				String customSeparator = SEPARATOR_LABELS[SEPARATOR_LABELS.length - 1];
				text = customSeparator + " " + separator;
			} else {
				text = SEPARATOR_LABELS[sepIdx];
			}

			setText(text);

			if (isSelected) {
				setForeground(list.getSelectionForeground());
				setBackground(list.getSelectionBackground());
			} else {
				setForeground(list.getForeground());
				setBackground(list.getBackground());
			}

			return this;
		}
	}

	private class InsertQuotesListener implements ActionListener {
		/**
		 * While false, the handler returns at once. It is cleared only around the code that
		 * unticks the checkbox.
		 */
		private boolean ignoreEvents = true;

		public void actionPerformed(ActionEvent e) {
			if (!ignoreEvents)
				return;
			boolean state = quotesCheckBox.isSelected();
			ReportTemplate settings = getReport();
			// quoting is refused while the separator is a quote
			if (state && settings.getCsvSeparator().equals("\"")) {
				ignoreEvents = false;
				quotesCheckBox.setSelected(false);
				ignoreEvents = true;
				return;
			}
			settings.setExportInsertIntoQuotes(state);
		}
	}
}
