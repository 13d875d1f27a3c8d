/*
 * Provides a wizard step in which the user picks a CSV file and sets its encoding, field
 * separator, header row, text delimiter, a rank position and whether to import into an existing
 * project. All of these are stored in the shared ImportCsvTemplate taken from the context.
 * getPanel builds the widgets and then loadSettings copies the template into them, so getPanel
 * must run before isCompleted or any listener. Most widgets also write back to the template as
 * they change. isCompleted validates the path, copies every widget into the template again, reads
 * the file's first line to set the headers, and saves the template. Two flags, listenersEnabled
 * and loaded, stop the separator and encoding listeners from reacting while the code itself fills
 * those combos.
 */
package com.evdevel.awebrank.imports.csv.wizardsteps;

import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.imports.csv.CsvImportWizardStep;
import com.evdevel.awebrank.imports.csv.CsvLineSplitter;
import com.evdevel.awebrank.imports.csv.ImportCsvTemplate;
import com.evdevel.ui.EncodingComboBox;
import com.evdevel.ui.JCombo;
import com.evdevel.ui.contexthelp.LinkList;
import com.evdevel.ui.wizard.WizardStep;
import com.evdevel.util.LocalizedStrings;
import com.evdevel.util.TextUtils;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;

public class SelectCSVFileStep implements WizardStep {

	private JCheckBox existingProjectCheck;
	private JSpinner positionSpinner;
	/**
	 * Splits the file's first line in readHeaders; it is built with the template's separator and
	 * reconfigured before each split.
	 */
	private CsvLineSplitter csvParser;
	private ImportCsvTemplate importData;

	private JComboBox delimiterCombo;
	private JCheckBox headerCheck;
	private JComboBox separatorCombo;
	private CSVSeparatorComboModel separatorModel;
	private EncodingComboBox encodingCombo;
	private JTextField filePathField;
	/**
	 * Set by isCompleted and readHeaders when a check fails; getMessage returns it.
	 */
	private String errorMessage;

	private JButton browseButton;
	private final static ResourceBundle messages = Application
			.getResourceBundle();
	private CsvImportWizardStep context;
	/**
	 * Positions match SEPARATOR_LABELS; that array's fourth label has no entry here and names the
	 * custom slot that populateSeparators appends.
	 */
	private static final String[] SEPARATORS = new String[] { "\t", ",", ";" };
	/**
	 * False while populateSeparators rebuilds the combo, so the items it adds and the selection it
	 * makes do not reach applySeparator.
	 */
	private boolean listenersEnabled = false;
	/**
	 * False until loadSettings has selected the stored encoding, so that first selection is not
	 * written back as if the user had chosen it.
	 */
	private boolean loaded = false;
	private static final String[] SEPARATOR_LABELS = new String[] {
			LocalizedStrings
					.getString(messages, "pref.report.csv.tabulator"),
			LocalizedStrings.getString(messages, "pref.report.csv.comma"),
			LocalizedStrings.getString(messages, "pref.report.csv.semicolon"),
			LocalizedStrings.getString(messages, "pref.report.csv.other") };

	public SelectCSVFileStep(CsvImportWizardStep context) {
		this.context = context;
		importData = this.context.getTemplate();
		// The quote character is the first argument and the template's current separator the
		// second.
		csvParser = new CsvLineSplitter("\"", importData.getCsvSeparator());
	}

	public boolean isVisible() {
		return false;
	}

	public LinkList getHelpContext() {
		return null;
	}

	public String getDescription() {
		return LocalizedStrings.getString(messages, "select.csv.file.desc");
	}

	public String getHelpText() {
		return "importcsv";
	}

	public Icon getIcon() {
		return null;
	}

	public int getMessageType() {
		return 0;
	}

	public String getMessageTitle() {
		return "";
	}

	/**
	 * Shown after isCompleted fails; falls back to generic text when no specific message was
	 * recorded.
	 */
	public Object getMessage() {
		if (errorMessage == null) {
			return LocalizedStrings.getString(messages, "unknown.exception");
		} else {
			return errorMessage;
		}
	}

	public String getTitle() {
		return "";
	}

	public void onActivate() {
	}

	public boolean isLastPage() {
		return true;
	}

	/**
	 * Checks run in order: the path must not be empty, then the file must exist and not be a
	 * directory, and only then is the template updated and the file opened. Any failure sets
	 * errorMessage and returns false before anything is saved.
	 */
	public boolean isCompleted() {
		if (filePathField.getText().length() == 0) {
			errorMessage = LocalizedStrings.getString(messages,
					"select.csv.file.error1");
			return false;
		} else {
			File file = new File(filePathField.getText());
			if (!file.exists() || file.isDirectory()) {
				errorMessage = LocalizedStrings.format(messages,
						"file.does.not.exists", file.getPath());
				return false;
			}
		}

		// Must precede readHeaders, which takes the path, encoding, separator, delimiter and
		// header flag from the template, not from the widgets.
		applySettings();

		// read csv headers from file.
		if (!readHeaders()) {
			return false;
		}

		importData.saveToApplicationStorage();
		return true;
	}

	public void setActive(boolean active) {
	}

	public JPanel getPanel() {
		JPanel panel = new JPanel(new BorderLayout());

		Component component = createFieldsPanel();
		panel.add(component, BorderLayout.NORTH);

		panel.setBorder(BorderFactory.createEmptyBorder(20, 20, 0, 20));

		// Must follow createFieldsPanel, since loadSettings writes into the widgets it creates.
		loadSettings();

		return panel;
	}

	private void applySettings() {
		importData.setInputFilePath(filePathField.getText());

		String encoding = encodingCombo.getSelectedItem().toString();
		importData.setFileEncoding(encoding);

		String separator = separatorCombo.getSelectedItem().toString();
		importData.setCsvSeparator(separator);

		importData.setHeaderOnFirstRow(headerCheck.isSelected());

		String delimiter = delimiterCombo.getSelectedItem().toString();
		importData.setTextDelimiter(delimiter);

		// The spinner model from createPositionPanel has minimum 0 and maximum 1, so only 0 or 1
		// reaches the template.
		Integer initialRank = (Integer) positionSpinner.getValue();
		if (initialRank != null) {
			importData.setRankHighPosition(initialRank);
		}

		// A checked box means import into an existing project, which is stored as import disabled.
		importData.setImportEnabled(!existingProjectCheck.isSelected());
	}

	/**
	 * Reads only the file's first line, in the template's encoding, and turns it into the template
	 * headers; it returns false with errorMessage set if the file cannot be opened or read.
	 */
	private boolean readHeaders() {
		String encoding = importData.getFileEncoding();
		BufferedReader bufferedReader = null;
		try {
			InputStreamReader inputStreamReader = new InputStreamReader(
					new FileInputStream(importData.getInputFilePath()),
					encoding);

			bufferedReader = new BufferedReader(inputStreamReader);

			String line = bufferedReader.readLine();
			// The parser is reconfigured from the template on each call because the separator and
			// delimiter can change after construction.
			csvParser.updateEscapedSeparator(importData.getCsvSeparator());
			csvParser.setSeparator(importData.getTextDelimiter());

			String[] elements = csvParser.splitLine(line);

			String textDelimiter = importData.getTextDelimiter();

			// With a header row, the names are the first-line fields, each passed through
			// TextUtils.stripAffix with the text delimiter. Without one, the headers are column
			// numbers from 1, so a first line of three fields gives "1", "2", "3".
			if (importData.isHeaderOnFirstRow()) {
				for (int i = 0; i < elements.length; i++) {
					elements[i] = TextUtils.stripAffix(elements[i],
							textDelimiter);
				}
				importData.setHeaders(elements);
			} else {
				for (int i = 0; i < elements.length; i++) {
					elements[i] = Integer.toString(i + 1);
				}
				importData.setHeaders(elements);
			}
		} catch (FileNotFoundException e) {
			// FileNotFoundException is a subclass of IOException, so it must be caught first to
			// get the file-specific message.
			errorMessage = LocalizedStrings.format(messages,
					"file.does.not.exists", importData.getInputFilePath());
			return false;
		} catch (IOException inex) {
			errorMessage = LocalizedStrings.getString(messages,
					"prj.targetErrorText");
			return false;
		} finally {
			// The finally block closes the reader on every path; close errors are ignored because
			// the headers were already read or the failure already reported.
			if (bufferedReader != null) {
				try {
					bufferedReader.close();
				} catch (IOException e) {
					// ignore it
				}
			}
		}
		return true;
	}

	private Component createFieldsPanel() {
		JPanel panel = new JPanel(new GridBagLayout());
		GridBagConstraints constraints = new GridBagConstraints();
		constraints.gridy = 0;
		constraints.gridx = 0;
		constraints.insets = new Insets(4, 4, 4, 4);
		// weightx 1 with horizontal fill stretches every row to the panel width; all rows sit in
		// column 0, one below another.
		constraints.weightx = 1;
		constraints.fill = GridBagConstraints.HORIZONTAL;
		constraints.anchor = GridBagConstraints.WEST;

		Component component = createFilePanel();
		panel.add(component, constraints);
		constraints.gridy++;

		component = createEncodingPanel();
		panel.add(component, constraints);
		constraints.gridy++;

		component = createSeparatorPanel();
		panel.add(component, constraints);
		constraints.gridy++;

		component = createHeaderPanel();
		panel.add(component, constraints);
		constraints.gridy++;

		component = createDelimiterPanel();
		panel.add(component, constraints);
		constraints.gridy++;

		component = createPositionPanel();
		panel.add(component, constraints);
		constraints.gridy++;

		component = createExistingProjectPanel();
		panel.add(component, constraints);

		return panel;
	}

	private Component createExistingProjectPanel() {
		existingProjectCheck = new JCheckBox(
				LocalizedStrings
						.getString(messages, "import.into.an.existing.project"));
		existingProjectCheck.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Written at once, and again by applySettings in isCompleted.
				importData.setImportEnabled(!existingProjectCheck.isSelected());
				importData.setTimeZone(context.getProjectName());
			}
		});
		JPanel checkPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
		checkPanel.setBorder(BorderFactory.createEmptyBorder());
		checkPanel.add(existingProjectCheck);
		return checkPanel;
	}

	private Component createFilePanel() {
		JPanel panel = new JPanel(new BorderLayout(3, 3));
		Component component = new JLabel(
				LocalizedStrings.getString(messages, "select.CSV.file") + ":");
		panel.add(component, BorderLayout.WEST);

		filePathField = new JTextField(40);
		// Not editable, so the path changes only through the browse button or loadSettings.
		filePathField.setEditable(false);
		panel.add(filePathField, BorderLayout.CENTER);
		browseButton = new JButton("...");//$NON-NLS-1$
		browseButton.addActionListener(new BrowseFileListener());
		panel.add(browseButton, BorderLayout.EAST);
		return panel;
	}

	private Component createEncodingPanel() {
		encodingCombo = new EncodingComboBox();
		encodingCombo.addActionListener(new EncodingChangeListener());
		// EncodingComboBox supplies its own component, and that component is what gets laid out.
		return encodingCombo.getComponent();
	}

	private Component createSeparatorPanel() {
		JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
		Component component = new JLabel(
				LocalizedStrings.getString(messages, "export.rank.CSV.separator")
						+ ":");
		panel.add(component);
		panel.add(Box.createHorizontalStrut(3));
		separatorModel = new CSVSeparatorComboModel();
		separatorCombo = new JCombo(separatorModel);
		// The renderer shows localized labels instead of the raw separator characters.
		separatorCombo.setRenderer(new CSVSeparatorComboItemsRenderer());
		separatorCombo.addActionListener(new SeparatorChangeListener());
		panel.add(separatorCombo);
		return panel;
	}

	private Component createHeaderPanel() {
		headerCheck = new JCheckBox(
				LocalizedStrings
						.getString(messages, "has.header.on.first.row"));
		headerCheck.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				importData.setHeaderOnFirstRow(headerCheck.isSelected());
			}
		});
		JPanel checkPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
		checkPanel.setBorder(BorderFactory.createEmptyBorder());
		checkPanel.add(headerCheck);
		return checkPanel;
	}

	private Component createDelimiterPanel() {
		JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
		panel.setBorder(BorderFactory.createEmptyBorder());
		Component component = new JLabel(
				LocalizedStrings.getString(messages, "text.delimiter") + ":");
		panel.add(component);
		panel.add(Box.createHorizontalStrut(3));
		String[] predefinedDelimiters = new String[] { "\"", "'" };
		delimiterCombo = new JCombo(new DefaultComboBoxModel(
				predefinedDelimiters));
		delimiterCombo.setRenderer(new TextDelimiterRenderer());
		delimiterCombo.setEditable(false);
		delimiterCombo.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				JComboBox cb = (JComboBox) e.getSource();
				String delimiter = (String) cb.getSelectedItem();
				importData.setTextDelimiter(delimiter);
			}
		});
		panel.add(delimiterCombo);
		return panel;
	}

	private Component createPositionPanel() {
		// Initial value 1, minimum 0, maximum 1, step 1.
		SpinnerNumberModel model = new SpinnerNumberModel(1, 0, 1, 1);
		positionSpinner = new JSpinner(model);
		JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
		panel.setBorder(BorderFactory.createEmptyBorder());
		Component component = new JLabel(
				LocalizedStrings.getString(messages, "rank.highest.position")
						+ ":");
		panel.add(component);
		panel.add(Box.createHorizontalStrut(3));
		panel.add(positionSpinner);
		return panel;
	}

	private void loadSettings() {
		filePathField.setText(importData.getInputFilePath());
		// Held false while the stored encoding is selected, so EncodingChangeListener ignores that
		// selection.
		loaded = false;
		if (!importData.isUseSystemFileEncoding()) {
			encodingCombo.setSelectedItem(importData.getFileEncoding());
		} else {
			// Index 0 stands for the system encoding, matching EncodingChangeListener, which
			// stores index 0 as setUseSystemFileEncoding(true).
			encodingCombo.setSelectedIndex(0);
		}
		loaded = true;

		// Passing the stored separator for both arguments builds the list around it and selects
		// it.
		populateSeparators(importData.getCsvSeparator(),
				importData.getCsvSeparator());

		headerCheck.setSelected(importData.isHeaderOnFirstRow());

		delimiterCombo.setSelectedItem(importData.getTextDelimiter());
		positionSpinner.setValue(importData.getRankHighPosition());

		existingProjectCheck.setSelected(!importData.isImportEnabled());
	}

	/**
	 * Returns the position of s among SEPARATORS, 0 for null, and -1 for any other value not
	 * found, the empty string included; e.g. ";" gives 2 and "|" gives -1.
	 */
	private int indexOfSeparator(String s) {
		if (s == null) {
			return 0;
		}
		for (int i = 0; i < SEPARATORS.length; i++) {
			if (SEPARATORS[i].equals(s)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Rebuilds the combo as the three fixed separators plus a fourth slot, which holds the custom
	 * separator when it is not one of them and the empty string otherwise. For example "|" gives
	 * [tab, ",", ";", "|"] and "," gives [tab, ",", ";", ""].
	 */
	private void populateSeparators(String separator, String value) {
		listenersEnabled = false;
		separatorCombo.removeAllItems();
		int index = indexOfSeparator(separator);
		for (int i = 0; i < SEPARATORS.length; i++) {
			separatorCombo.addItem(SEPARATORS[i]);
		}
		if (index == -1) {
			separatorCombo.addItem(separator);
		} else {
			separatorCombo.addItem("");
		}
		// A null value leaves the selection as adding the items made it.
		if (null != value) {
			separatorCombo.setSelectedItem(value);
		}
		listenersEnabled = true;
	}

	/********************** INNER CLASSES **********************************/

	private static class TextDelimiterRenderer extends DefaultListCellRenderer {
		private final String kApostropheString = "\" (" + LocalizedStrings.getString(messages, "quote") + ")";
		private final String kQuotesString     = "' (" + LocalizedStrings.getString(messages, "apostrophe") + ")";

		public TextDelimiterRenderer() {
			super();
		}

		/**
		 * super is not called, so text and colours are set here: the two predefined delimiters get
		 * labels with a localized name, and colours follow the list's selection state.
		 */
		public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
			String delimiter = (String) value;

			if (delimiter == null)
				return this;

			if (delimiter.equals("\"")) {
				setText(kApostropheString);
			}
			else if (delimiter.equals("'")) {
				setText(kQuotesString);
			}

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

	private class CSVSeparatorComboItemsRenderer extends DefaultListCellRenderer {
		public CSVSeparatorComboItemsRenderer() {
			super();
		}

		public Component getListCellRendererComponent(JList list, Object value,
				int index, boolean isSelected, boolean cellHasFocus) {
			String separator = (String) value;
			// -1 yields the last label followed by a space and the separator, so "|" shows the
			// other label then " |", and the empty fourth slot shows the other label with a
			// trailing space.
			int i = indexOfSeparator(separator);
			String label = null;
			if (i == -1) {
				label = SEPARATOR_LABELS[SEPARATOR_LABELS.length - 1]
						+ " "
						+ separator;
			} else {
				label = SEPARATOR_LABELS[i];
			}
			setText(label);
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

	private class SeparatorChangeListener implements ActionListener {

		public void actionPerformed(ActionEvent e) {
			applySeparator();
		}

		private void applySeparator() {
			if (!listenersEnabled)
				return;
			if (importData == null)
				return;
			// An index of 3 or more is the fourth slot, so the user is asked for a separator.
			// Cancel or empty input reverts to the template's separator; otherwise the combo is
			// rebuilt with the entered value as the fourth slot and selected.
			if (separatorCombo.getSelectedIndex() >= SEPARATORS.length) {
				String value = JOptionPane.showInputDialog(context.getDialog(),
						"");
				if (value == null || value.length() == 0) {
					separatorCombo.setSelectedItem(importData.getCsvSeparator()); // revert previous
					return;
				}
				populateSeparators(value, value);
			}
			// Reached both for a fixed separator and after a custom value has been entered.
			String separator = (String) separatorCombo.getSelectedItem();
			importData.setCsvSeparator(separator);
		}
	}

	static class CSVSeparatorComboModel extends DefaultComboBoxModel {
		public CSVSeparatorComboModel() {
			// Starts with the three fixed separators only; populateSeparators, called from
			// loadSettings, replaces the contents.
			super(SEPARATORS);
		}
	}

	private class EncodingChangeListener implements ActionListener {

		public void actionPerformed(ActionEvent e) {

			// Skips events fired while loadSettings selects the stored encoding.
			if (!loaded)
				return;

			String encoding = (String) encodingCombo.getSelectedItem();
			importData.setFileEncoding(encoding);
			// Index 0 means the system encoding.
			importData
					.setUseSystemFileEncoding(encodingCombo.getSelectedIndex() == 0);
		}
	}

	private class BrowseFileListener implements ActionListener {

		public void actionPerformed(ActionEvent e) {

			String inputFile = importData.getInputFilePath();

			JFileChooser fileChooser = new JFileChooser(inputFile);
			fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
			fileChooser.setFileHidingEnabled(true);
			// Only CANCEL_OPTION returns early here.
			if (fileChooser.showOpenDialog(context.getDialog()) == JFileChooser.CANCEL_OPTION) {
				return;
			}

			filePathField.setText(fileChooser.getSelectedFile().getPath());
			// reset runs before the new path is stored, so the path it clears is the previous one.
			importData.reset();
			importData.setInputFilePath(filePathField.getText());
		}
	}

}
