/*
 * Collects quick-report options from a dialog, stores them in the application storage and turns
 * them into a ReportTemplate that the project generates. The constructor only records the report
 * context; showDialog builds the format, checkbox and path panels, then loadSettings fills those
 * widgets from storage and updateEnabledStates applies the format and report-type rules. Pressing
 * Generate saves the settings, closes the dialog and runs generateReport. generateReport loads the
 * project into a template, lets one per-kind helper add engines, keywords and pages, and then sets
 * the shared flags. Both reportType and reportKind are integer codes: reportType chooses the label
 * and which checkboxes are disabled, while reportKind chooses the helper and becomes the template
 * type.
 */
package com.evdevel.awebrank.ui;

import com.evdevel.AbstractApplication;
import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.AwebrankApplication;
import com.evdevel.awebrank.dates.IdentifiedItem;
import com.evdevel.awebrank.db.DomainPage;
import com.evdevel.awebrank.db.DomainValue;
import com.evdevel.awebrank.project.Project;
import com.evdevel.awebrank.reports.ReportTemplate;
import com.evdevel.awebrank.reports.ReportUtils;
import com.evdevel.awebrank.ui.reports.currentrank.CurrentRankChartView;
import com.evdevel.awebrank.ui.reports.currentrank.CurrentRankReport;
import com.evdevel.awebrank.ui.reports.keywords.KeywordRankChartView;
import com.evdevel.awebrank.ui.reports.keywords.KeywordRankReport;
import com.evdevel.awebrank.ui.reports.overview.OverviewRankReport;
import com.evdevel.awebrank.ui.reports.overview.OverviewSnapshot;
import com.evdevel.awebrank.ui.reports.serank.SERankChartView;
import com.evdevel.awebrank.ui.reports.serank.SERankReport;
import com.evdevel.ui.AbstractViewPanel;
import com.evdevel.ui.JCombo;
import com.evdevel.util.EscapeDialog;
import com.evdevel.util.HelpDialog;
import com.evdevel.util.JulianDay;
import com.evdevel.util.LocalizedStrings;
import com.evdevel.util.ReportHtmlHelper;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.Vector;
import java.util.logging.Level;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class QuickReportDialog {
	/**
	 * When true, dates come from reportSettings as a multiple-date template, no date note is
	 * shown, and the visibility box is always disabled.
	 */
	private boolean scheduled;
	/**
	 * Passed unchanged to project.GenerateReport; for report kind 2 it must be an
	 * OverviewSnapshot, because addOverviewOptions casts it.
	 */
	private Object reportSource;
	private int reportKind;
	/**
	 * A value of -1 turns comparison off; otherwise it becomes the template's previous day when
	 * the report is not scheduled.
	 */
	private int selectedId;
	/**
	 * Column selection for the template; null keeps whatever columns the template already holds.
	 */
	private int[] selectedIds;
	private int sourceId;
	/**
	 * Day shown in the date note and used as the template's date id for unscheduled reports.
	 */
	private int julianDay;
	private Project project;
	private ResourceBundle bundle;
	private int reportType;
	private HelpDialog helpDialog;

	private JDialog dialog;
	private JTextField pathField;
	private JCheckBox chartCheck;
	private JCheckBox colorCheck;
	private JCheckBox visibilityCheck;
	private JCheckBox legendCheck;

	private JButton helpButton;
	private JButton browseButton;
	private JComboBox formatCombo;

	/**
	 * Read only when scheduled, as the template for multiple dates.
	 */
	private IdentifiedItem reportSettings;

	// picks the list source
	private boolean inverted;
	// show all rows flag
	private boolean showAll;

	/**
	 * Each key is read in loadSettings with a default and written in saveSettings. EXT_KEY stores
	 * the combo index, not a name, so reordering the format list changes what a stored value
	 * means.
	 */
	public static final String PATH_KEY = "QuickReportPath"; // NON-NLS
	public static final String EXT_KEY = "QuickReportExt"; // NON-NLS
	public static final String CHART_KEY = "QuickReportChart"; // NON-NLS
	public static final String CHART_LEGEND_KEY = "QuickReportChartLegend"; // NON-NLS
	public static final String COLOR_KEY = "QuickReportColor"; // NON-NLS
	public static final String VISIBILITY_KEY = "QuickUseVisibility"; // NON-NLS


	/**
	 * No widgets are created here, so showDialog must run before any method that touches the
	 * fields holding widgets.
	 */
	public QuickReportDialog(Project project, int reportType, int time, int selectedId, int sourceId,
				int reportKind, boolean scheduled, int[] selectedIds, Object source,
				IdentifiedItem reportSettings) {
		this.project 	  = project;
		this.selectedIds  = selectedIds;
		this.helpDialog   = UserInterface.getHelpDialog();
		this.bundle       = Application.getResourceBundle();
		this.reportType   = reportType;
		this.julianDay    = time;
		this.selectedId   = selectedId;
		this.sourceId     = sourceId;
		this.reportKind   = reportKind;
		this.scheduled    = scheduled;
		this.reportSource = source;
		this.reportSettings = reportSettings;
	}

	public void showDialog(Frame parent) {

		String title = bundle.getString("quick.report");
		dialog   = new EscapeDialog(parent, title, true);
		JPanel p = new JPanel(new GridBagLayout());
		Insets paddingInsets = UserInterface.getPaddingInsets();
		// The content panel gets an empty border sized from the shared padding insets.
		p.setBorder(BorderFactory.createEmptyBorder(paddingInsets.top, paddingInsets.left, paddingInsets.bottom, paddingInsets.right));

		dialog.setContentPane(p);

		final GridBagConstraints gbc = new GridBagConstraints();

		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.gridwidth = 2;
		gbc.weightx = 1.0;
		gbc.weighty = 1.0;
		gbc.insets = new Insets(4, 4, 4, 4);
		gbc.fill = GridBagConstraints.BOTH;
		// The options panel spans both columns of row 0 and takes all extra space; the button row
		// below it keeps its natural height.
		p.add(createOptionsPanel(), gbc);

		helpButton = new JButton(UserInterface.helpLabel);
		// A failure to wire help is only logged at INFO, so the dialog still opens without help.
		try {
			helpDialog.enableButtonHelp("quick", helpButton); // NON-NLS
		} catch (Exception err) {
			AbstractApplication.log(Level.INFO, "Help problem " + err.getMessage());
		}

		gbc.gridx = 0;
		gbc.gridy = 1;
		gbc.gridwidth = 1;
	    gbc.weighty = 0;
	    gbc.fill = GridBagConstraints.NONE;
	    gbc.anchor = GridBagConstraints.WEST;

		p.add(helpButton, gbc);

		JPanel tmpPanel = new JPanel(new GridLayout(1, 2, 8, 8));

		JButton cmdGenerate = new JButton(bundle.getString("button.generate"));
		cmdGenerate.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Settings are stored before the dialog closes and before generation runs, so the
				// choices are kept even if generation fails. generateReport still reads the
				// widgets after dispose.
				saveSettings();
				dialog.dispose();
				generateReport();
			}
		});

		tmpPanel.add(cmdGenerate);

		JButton cmdCancel = new JButton(UserInterface.cancelLabel);
		cmdCancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				dialog.dispose();
			}
		});

		tmpPanel.add(cmdCancel);

		gbc.gridx = 1;
		gbc.gridy = 1;
		gbc.weightx = 0;
		p.add(tmpPanel, gbc);

		// Must run after createOptionsPanel, since it dereferences pathField, formatCombo and
		// every checkbox; it runs before pack so the packed size reflects the restored states.
		loadSettings();

		dialog.pack();
		dialog.setLocationRelativeTo(parent);
		dialog.setVisible(true);
	}

	public void setInverted(boolean inverted, boolean[] selectedEngines, int[] selectedIds)  {
		this.inverted = inverted;
	}

	public void setShowAll(boolean showAll) {
		this.showAll = showAll;
	}

	/**
	 * Builds a row with a label, a read-only path field and a browse button, so the path can only
	 * change through the chooser or a stored setting.
	 */
	private JPanel createPathPanel() {
		JPanel panel = new JPanel(new GridBagLayout());

		GridBagConstraints gbc = new GridBagConstraints();

	    JLabel lblPath = new JLabel(bundle.getString("pref.tab.saveto"));

		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.gridwidth = 1;
		gbc.weightx = 0;
		gbc.weighty = 0;
		gbc.anchor = GridBagConstraints.EAST;
		gbc.insets = new Insets(2, 2, 2, 2);
		panel.add(lblPath, gbc);

	    pathField = new JTextField(5);

	    gbc.gridx = GridBagConstraints.RELATIVE;
		gbc.gridwidth = 1;
		gbc.weightx = 1;
		gbc.weighty = 0;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		panel.add(pathField, gbc);

		pathField.setEditable(false);

		browseButton = new JButton(bundle.getString("pref.tab.reportdirbrowse"));

		gbc.gridx = GridBagConstraints.RELATIVE;
		gbc.gridwidth = 1;
		gbc.weightx = 0;
		gbc.weighty = 0;

		panel.add(browseButton, gbc);

		browseButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {

				// The chooser opens at the current path and allows only directories to be
				// selected.
				JFileChooser chooser = new JFileChooser(pathField.getText());
				chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
				chooser.showOpenDialog(UserInterface.getMainFrame());
				chooser.setFileHidingEnabled(true);

				File file = chooser.getSelectedFile();

				// A cancelled chooser returns null, and the old path is then kept.
				if (file != null && file.isDirectory())
					pathField.setText(file.getPath());
			}
		});
		return panel;
	}

	/**
	 * Builds the format row: a label naming the report type, the format combo and, for unscheduled
	 * reports, a note with the report date.
	 */
	private JPanel createFormatPanel() {
		JPanel panel = new JPanel(new GridBagLayout());
		panel.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
		GridBagConstraints gbc = new GridBagConstraints();
		String labelKey = null;

		// A reportType that is not listed, such as 6, leaves labelKey null, and the label then
		// shows no text.
		switch (reportType) {
			case 0:
				labelKey =  LocalizedStrings.format(bundle, "quick.report.label1",
								LocalizedStrings.getString(bundle, "report.current.rank"));
				break;

			case 1:
				labelKey =  LocalizedStrings.format(bundle, "quick.report.label1",
								LocalizedStrings.getString(bundle, "report.query.rank"));
				break;

			case 2:
				labelKey =  LocalizedStrings.format(bundle, "quick.report.label1",
								LocalizedStrings.getString(bundle, "report.se.rank"));
				break;

			case 3:
				labelKey =  LocalizedStrings.format(bundle, "quick.report.label1",
								LocalizedStrings.getString(bundle, "report.top.sites"));
				break;

			case 4:
				labelKey =  LocalizedStrings.format(bundle, "quick.report.label1",
								LocalizedStrings.getString(bundle, "report.urls"));
				break;

			case 5:
				labelKey =  LocalizedStrings.format(bundle, "quick.report.label1",
								LocalizedStrings.getString(bundle, "report.visibility"));
				break;

			case 10:
				labelKey =  LocalizedStrings.format(bundle, "quick.report.label1",
								LocalizedStrings.getString(bundle, "reports.competition.name"));
				break;
		}

		JLabel lblFormat = new JLabel(labelKey);
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.insets = new Insets(0, 2, 2, 2);
		gbc.fill = GridBagConstraints.NONE;
		gbc.anchor = GridBagConstraints.WEST;
		panel.add(lblFormat, gbc);

		// Indices 0 to 5 are PDF, Excel, HTML, CSV, Text and XML. The same index is stored under
		// EXT_KEY, passed to setExtension and tested in updateEnabledStates.
		formatCombo = new JCombo();
		formatCombo.addItem("PDF");
		formatCombo.addItem("Excel");
		formatCombo.addItem("HTML");
		formatCombo.addItem("CSV");
		formatCombo.addItem("Text");
		formatCombo.addItem("XML");

		formatCombo.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				int format = formatCombo.getSelectedIndex();
				updateEnabledStates(format);
				// The dialog is packed again after each format change so the layout follows the
				// new enabled states.
				dialog.pack();
			}
		});

		gbc.gridx = GridBagConstraints.RELATIVE;
		panel.add(formatCombo, gbc);

		if (!scheduled) {
			// The stored day number is converted to a Gregorian date and formatted with the
			// application's date formatter for the note.
			String dateStr = Application.GetDateFormatter().format(new JulianDay(julianDay).GetGregorianDate());
			String noteStr = LocalizedStrings.format(bundle, "report.generating.note1", dateStr);
			JLabel lblDay = new JLabel(noteStr);
			panel.add(lblDay, gbc);
		}

		JPanel formatPanel = new JPanel(new BorderLayout());
		formatPanel.add(panel, BorderLayout.WEST);
		return formatPanel;
	}

	/**
	 * Restores the widgets from storage. With nothing stored, the defaults are the reports folder,
	 * format 0 (PDF), chart, legend and color on, and visibility off.
	 */
	private void loadSettings() {
		AwebrankApplication storage = Application.GetStorage();

		String path = storage.getString(PATH_KEY, ReportHtmlHelper.getReportsFolder());
		File defFile = new File(path);
		pathField.setText(defFile.getPath());

		int format = storage.getInt(EXT_KEY, 0);
		formatCombo.setSelectedIndex(format);

		boolean selected = storage.getBoolean(CHART_KEY, true);
		chartCheck.setSelected(selected);

		selected = storage.getBoolean(CHART_LEGEND_KEY, true);
		legendCheck.setSelected(selected);

		selected = storage.getBoolean(COLOR_KEY, true);
		colorCheck.setSelected(selected);

		selected = storage.getBoolean(VISIBILITY_KEY, false);
		visibilityCheck.setSelected(selected);

		// Applies the enable rules for the restored format and checkbox values directly, rather
		// than relying on the combo's action listener.
		updateEnabledStates(format);
	}

	/**
	 * Writes the same six keys that loadSettings reads. Selection states are saved whether or not
	 * a box is enabled.
	 */
	private void saveSettings() {
		AwebrankApplication storage = Application.GetStorage();

		storage.setString(PATH_KEY, pathField.getText());
		storage.setInt(EXT_KEY, formatCombo.getSelectedIndex());
		storage.setBoolean(CHART_KEY, chartCheck.isSelected());
		storage.setBoolean(CHART_LEGEND_KEY, legendCheck.isSelected());
		storage.setBoolean(COLOR_KEY, colorCheck.isSelected());
		storage.setBoolean(VISIBILITY_KEY, visibilityCheck.isSelected());
	}

	/**
	 * Stacks the format, checkbox and path panels in rows 0 to 2. The format panel is built first,
	 * so formatCombo exists before the checkbox listener can read it.
	 */
	private JPanel createOptionsPanel() {
		JPanel panel = new JPanel(new GridBagLayout());
		panel.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));

		GridBagConstraints gbc = new GridBagConstraints();

		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		panel.add(createFormatPanel(), gbc);

		JPanel p = createChecksPanel();
		gbc.weightx = 1.0;
		gbc.gridwidth = 1;
		gbc.gridx = 0;
		gbc.gridy = 1;
		panel.add(p, gbc);

		p = createPathPanel();
		gbc.gridx = 0;
		gbc.gridy = 2;
		panel.add(p, gbc);

		return panel;
	}

	/**
	 * When the chart is wanted and the report is not scheduled, copies the start and stop days
	 * from view 2 of UI item 0 into the template. Adds one engine and one resolved keyword; pages
	 * stays empty, so generateReport marks all URLs.
	 */
	private void addCurrentRankOptions(ReportTemplate sp, AbstractList seIds, AbstractList keyIds, AbstractList pages) {
		if (chartCheck.isSelected() && !scheduled) {
			AbstractViewPanel view = ((CurrentRankReport) project.getUiItemAt(0)).getView(2);
			sp.setChartStop(((CurrentRankChartView) view).getEndDay().GetJulianDay());
			sp.setChartStart(((CurrentRankChartView) view).getStartDay().GetJulianDay());
			sp.setChartTimeRange(6); // a custom range: the chart view's own start and stop days
		}

		// With one engine in the list, generateReport sets all-engines to false.
		seIds.add(Integer.valueOf(project.GetSelectedSEID()));
		// resolves key ID
		keyIds.add(sp.getQueryById(Integer.valueOf(project.GetSelectedKeyID())));

	}

	/**
	 * Reads the chart range from view 2 of UI item 1. keyIds stays empty, so all queries are used.
	 * A placeholder page with id -1 and an empty domain is always added first, so pages is never
	 * empty here and all-URLs is false.
	 */
	private void addKeywordRankOptions(ReportTemplate sp, AbstractList seIds, AbstractList keyIds, AbstractList pages) {
		if (chartCheck.isSelected() && !scheduled) {
			AbstractViewPanel view = ((KeywordRankReport) project.getUiItemAt(1)).getView(2);
			sp.setChartStop(((KeywordRankChartView) view).getEndJulianDay().GetJulianDay());
			sp.setChartStart(((KeywordRankChartView) view).getStartJulianDay().GetJulianDay());
			sp.setChartTimeRange(6); // a custom range: the chart view's own start and stop days
		}
		seIds.add(Integer.valueOf(project.GetSelectedSEID()));

		DomainPage page = new DomainPage(-1, "", false, -1);
		page.SetDomain(new DomainValue(""));
		pages.add(page);

		// set visibility
		if (visibilityCheck.isSelected() && visibilityCheck.isEnabled()) {
			// the selected URLs are the pages the visibility is computed for
			for (Iterator iter = project.GetSelectedURLIds().iterator(); iter.hasNext(); )
				pages.add(sp.getDomainPage((Integer) iter.next()));
		}
		// set show all flag
	}

	/**
	 * Unlike the current-rank helper, this copies the chart range from view 1 of UI item 2 even
	 * for scheduled reports. seIds stays empty, so all engines are used, while the placeholder
	 * page keeps pages non-empty.
	 */
	private void addSERankOptions(ReportTemplate sp, AbstractList seIds, AbstractList keyIds, AbstractList pages) {
		if (chartCheck.isSelected()) {
			AbstractViewPanel view = ((SERankReport) project.getUiItemAt(2)).getView(1);
			sp.setChartStop(((SERankChartView) view).getEndDay().GetJulianDay());
			sp.setChartStart(((SERankChartView) view).getStartDay().GetJulianDay());
			sp.setChartTimeRange(6); // a custom range: the chart view's own start and stop days
		}

		// resolves key Ids
		keyIds.add(sp.getQueryById(Integer.valueOf(project.GetSelectedKeyID())));
		DomainPage page = new DomainPage(-1, "", false, -1);
		page.SetDomain(new DomainValue(""));

		pages.add(page);

		// set visibility
		if (visibilityCheck.isSelected() && visibilityCheck.isEnabled()) {
			// the selected URLs are the pages the visibility is computed for
			for (Iterator iter = project.GetSelectedURLIds().iterator(); iter.hasNext(); )
				pages.add(sp.getDomainPage((Integer) iter.next()));
		}

	}

	/**
	 * Reads the chart range from the current-rank view (UI item 0) and adds the selected engine
	 * and the resolved keyword.
	 */
	private void addQueryRankOptions(ReportTemplate sp, AbstractList seIds, AbstractList keyIds, AbstractList pages) {

		if (chartCheck.isSelected()) {
			AbstractViewPanel view = ((CurrentRankReport) project.getUiItemAt(0)).getView(2);
			sp.setChartStop(((CurrentRankChartView) view).getEndDay().GetJulianDay());
			sp.setChartStart(((CurrentRankChartView) view).getStartDay().GetJulianDay());
			sp.setChartTimeRange(6); // a custom range: the chart view's own start and stop days
		}

		seIds.add(Integer.valueOf(project.GetSelectedSEID()));
		// resolves key ID
		keyIds.add(sp.getQueryById(Integer.valueOf(project.GetSelectedKeyID())));

		// generateReport makes the same check on selectedId later.
		if (selectedId == -1) {
			sp.setShowComparison(false);
		}
	}

	/**
	 * The input index read from UI item 4 selects which list is filled: 0 for engines, 1 for
	 * keywords, 2 for URLs; any other index sets only the type and input type. reportSource must
	 * be an OverviewSnapshot, or the cast throws.
	 */
	private void addOverviewOptions(ReportTemplate sp, AbstractList seIds, AbstractList keyIds, AbstractList pages) {

		OverviewRankReport overviewReport = (OverviewRankReport) project.getUiItemAt(4);
		// generateReport later calls setType(reportKind), and that value is 2 on this path as
		// well.
		sp.setType(2);

		OverviewSnapshot snapshot = (OverviewSnapshot) reportSource;
		int inputIndex = overviewReport.getInputIndex();
		sp.setOverviewInputType(inputIndex);

		switch (inputIndex) {
			// search engines dimension (detailed rows)
			case 0: {

				seIds.add(Integer.valueOf(project.GetSelectedSEID()));

				break;
			}
			// keywords dimension (detailed rows)
			case 1: {

				// Each selected keyword id is resolved into a query object through the template
				// loaded in generateReport.
				if (project.GetSelectedKeys() != null) {
					Vector temp = project.GetSelectedKeys();
					for (Iterator iter = temp.iterator(); iter.hasNext(); ) {
						Integer id = (Integer) iter.next();
						keyIds.add(sp.getQueryById(id));
					}
				}


				// if source is not loaded, then sends selected categories too
				if (snapshot.isLoaded() == false) {
					Collection categoryIds = null;
					// Category ids from the snapshot's first list are sent only when the snapshot
					// is not loaded. The collection is created lazily, so a null or empty list
					// passes null to setCategoryIds.
					Vector rows = snapshot.getFirstList();
					if (rows != null) {
						for (int i = 0; i < rows.size(); ++i) {
							com.evdevel.awebrank.ui.reports.overview.rows.ValueRow row =
										(com.evdevel.awebrank.ui.reports.overview.rows.ValueRow) rows.get(i);
							if (categoryIds == null)
								categoryIds = new ArrayList();
							categoryIds.add(row.getRowId());
						}
					}

					sp.setCategoryIds(categoryIds);
				}
				break;
			}
			// URLs dimension (summary rows)
			case 2: {

				// Each selected URL id is resolved into a page through the template.
				if (project.GetSelectedURLIds() != null) {
					Vector temp = project.GetSelectedURLIds();
					for (Iterator iter = temp.iterator(); iter.hasNext(); ) {
						Integer id = (Integer) iter.next();
						// resolves page id
						pages.add(sp.getDomainPage(id));
					}
				}


				// if source is loaded, then sends selected categories too
				if (snapshot.isLoaded()) {
					Collection categoryIds = null;
					// Here the condition is reversed from the keyword case: categories are sent
					// only when the snapshot is loaded, and null is passed again when there are no
					// rows.
					Vector rows = snapshot.getFirstList();
					if (rows != null) {
						for (int i = 0; i < rows.size(); ++i) {
							com.evdevel.awebrank.ui.reports.overview.rows.ValueRow row =
										(com.evdevel.awebrank.ui.reports.overview.rows.ValueRow) rows.get(i);
							if (categoryIds == null)
								categoryIds = new ArrayList();
							categoryIds.add(row.getRowId());
						}
					}

					sp.setCategoryIds(categoryIds);
				}
			}
		}
	}

	// no extra options for this report kind
	private void addEmptyOptions(ReportTemplate sp, AbstractList seIds, AbstractList keyIds) {
	}

	/**
	 * Builds and runs the report. The project is loaded into a fresh template, the helper for
	 * reportKind fills the three lists, and each list that stays empty is switched to all items.
	 * The file name is the localized "quick.report" text followed by the current time in
	 * milliseconds, so two reports made in different milliseconds get different names.
	 */
	private void generateReport() {
		ArrayList seIds     = new ArrayList();
		ArrayList keyIds    = new ArrayList();
		ArrayList pages     = new ArrayList();
		ReportTemplate sp   = new ReportTemplate();

		sp.setCustomHasDefaultName(false);
		sp.setCustomFileName(LocalizedStrings.getString(AbstractApplication.getResourceBundle(),
				"quick.report") + System.currentTimeMillis());

		// reads the project's engines, keywords, pages and days (id -1: no stored selection)
		sp.load(AbstractApplication.GetApplicationStorage().getStorage(),
				project.GetProjectStorage().getDatabase(), project.getProjectName(), project.GetID());

		// A reportKind outside 0 to 6 adds nothing, so all engines, queries and URLs are used.
		switch (reportKind) {
			case 0:
				addCurrentRankOptions(sp, seIds, keyIds, pages);
				break;

			case 1:
				addQueryRankOptions(sp, seIds, keyIds, pages);
				break;

			case 3:
				addSERankOptions(sp, seIds, keyIds, pages);
				break;

			case 4:
				addKeywordRankOptions(sp, seIds, keyIds, pages);
				break;

			case 2:
				addOverviewOptions(sp, seIds, keyIds, pages);
				break;

			case 5:
			case 6:
				addEmptyOptions(sp, seIds, keyIds);
				break;
		}

		sp.setMultipleDate(scheduled);
		// the report is written straight into the chosen folder
		sp.setUseProjectReportsPath(false);
		sp.setSaveTempletized(false);
		sp.setPath(pathField.getText());
		sp.setCustomHasProjectInName(false);
		sp.setEmail(false);
		sp.setShowLegend(legendCheck.isSelected());
		sp.setColor(colorCheck.isSelected());
		// Unlike the chart, legend and color flags, visibility also requires the box to be
		// enabled. A scheduled report, or report type 3, 4, 5 or 10, therefore never asks for
		// visibility, even if the stored setting is on.
		sp.setVisibility(visibilityCheck.isEnabled() && visibilityCheck.isSelected());
		// an empty list stands for all items of the project
		sp.setAllSes(seIds.isEmpty());
		sp.setSelectedSes(seIds);
		sp.setAllQueries(keyIds.isEmpty());
		sp.setSelectedQueries(keyIds);
		sp.setAllUrls(pages.isEmpty());
		sp.setSelectedPages(pages);

		// Uses reportKind, not reportType, as the template type.
		sp.setType(reportKind);
		// The extension is the raw combo index, for example 2 for HTML.
		sp.setExtension(formatCombo.getSelectedIndex());
		sp.setFilter(sourceId);
		sp.setCharts(chartCheck.isSelected());
		sp.setSave(true);
		// no email confirmation
		sp.setSendEmailConfirmation(false);

		// A scheduled report takes its dates from reportSettings; otherwise the template covers
		// julianDay, with selectedId as the previous day.
		if (scheduled) {
			sp.setMultipleDateTemplate(reportSettings);
			sp.setMultipleDate(true);
		} else {
			sp.setDateId(julianDay);
			sp.setPrevDay(selectedId);
		}

		sp.setGrouping(0);

		// An id of -1 means there is no earlier day to compare against.
		if (selectedId == -1) {
			sp.setShowComparison(false);
		}

		// XSL customization is switched on when a transform is in use for this type and date mode.
		if (ReportUtils.isTransformInUse(sp.getType(), sp.isMultipleDate())) {
			sp.setCustomizeXsl(true);
		}

		if (selectedIds != null) {
			sp.setSelectedColumns(selectedIds);
		}

		project.GenerateReport(sp, reportSource);
	}

	/**
	 * Places chart at (0,0), legend at (1,1), color at (0,1) and visibility at (0,2). The initial
	 * disabling for types 4, 5 and 10 is later recomputed by updateEnabledStates.
	 */
	private JPanel createChecksPanel() {
		JPanel panel = new JPanel(new GridBagLayout());
		GridBagConstraints gbc = new GridBagConstraints();

		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.weightx = 2;
		gbc.insets = new Insets(2, 2, 2, 2);

		chartCheck = new JCheckBox(LocalizedStrings.getString(bundle, "pref.tab.reportchart"));
		// these report types have no chart
		if (reportType == 4 ||
			reportType == 5 || reportType == 10) {
			chartCheck.setEnabled(false);
		}

		gbc.anchor = GridBagConstraints.WEST;
		panel.add(chartCheck, gbc);

		gbc.gridx = 1;
		gbc.gridy = 1;
		gbc.weightx = 1;
		gbc.insets = new Insets(2, 2, 2, 2);

		legendCheck = new JCheckBox(LocalizedStrings.getString(bundle, "pref.tab.legend"));
		if (reportType == 4 || reportType == 5) {
			legendCheck.setEnabled(false);
		}

		gbc.anchor = GridBagConstraints.EAST;
		panel.add(legendCheck, gbc);

		gbc.gridx = 0;
		gbc.gridy = 1;
		gbc.insets = new Insets(2, 2, 6, 2);
		gbc.anchor = GridBagConstraints.WEST;

		colorCheck = new JCheckBox(LocalizedStrings.getString(bundle, "pref.tab.reportcolor"));
		panel.add(colorCheck, gbc);

		gbc.gridx = 0;
		gbc.gridy = 2;

		visibilityCheck = new JCheckBox(LocalizedStrings.getString(bundle, "insert.visibility"));
		panel.add(visibilityCheck, gbc);

		// Clearing color forces legend to selected. updateEnabledStates then disables legend,
		// because it needs color selected, so legend stays checked but greyed out.
		ActionListener al = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (!colorCheck.isSelected()) {
					legendCheck.setSelected(true);
				}
				int format = formatCombo.getSelectedIndex();
				updateEnabledStates(format);
			}
		};

		colorCheck.addActionListener(al);
		chartCheck.addActionListener(al);
		return panel;
	}

	/**
	 * Recomputes which boxes are enabled. For example, report type 0 with Excel (format 1), not
	 * scheduled, gives chart off, legend off, color on and visibility on; CSV (format 3) disables
	 * chart, legend and color. Disabling a box does not change its selection.
	 */
	private void updateEnabledStates(int format) {
		boolean chartEnabled = false;

		// PDF or HTML
		if (format == 0) {
			chartEnabled = true;
		} else if (format == 2) {
			chartEnabled = true;
		}
		// these report types have no chart
		if (reportType == 4 || reportType == 5 ||
			reportType == 10)
			chartEnabled = false;

		chartCheck.setEnabled(chartEnabled);
		// Legend needs an enabled chart box with both chart and color selected.
		legendCheck.setEnabled(chartEnabled && colorCheck.isSelected() && chartCheck.isSelected());

		// PDF, HTML, Excel, or XML for report kind 6
		boolean colorEnabled = false;
		if (format == 0) {
			colorEnabled = true;
		} else if (format == 2) {
			colorEnabled = true;
		} else if (format == 1) {
			colorEnabled = true;
		} else if (format == 5  && reportKind == 6) {
			colorEnabled = true;
		}

		colorCheck.setEnabled(colorEnabled);

		// Visibility is blocked for report types 3, 4, 5 and 10 and for every scheduled report.
		boolean visibilityEnabled = reportType != 3 &&
			reportType != 4 && reportType != 10 &&
			reportType != 5;
		if (scheduled)
			visibilityEnabled = false;
		visibilityCheck.setEnabled(visibilityEnabled);
	}
}
