/*
 * Wizard page that lets the user pick the report date, an optional comparison date and the report
 * scope, and writes each choice straight into the wizard's shared ReportContext. createPanel
 * places either the date panel or an ExportRangePanel above a scope panel. In the date panel,
 * populateDateCombo fills the main combo, and populatePreviousCombo rebuilds the comparison combo
 * whenever a plain date is chosen. The item listeners keep the context in step with both combos.
 * Both combos hold negative Integer markers for symbolic choices and other Integers for Julian
 * days; only the main combo also holds date templates, and DateComboRenderer turns all of these
 * into labels.
 */
package com.evdevel.awebrank.ui.reportmanager;

import com.evdevel.AbstractApplication;
import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.project.Project;
import com.evdevel.awebrank.reports.ReportContext;
import com.evdevel.awebrank.ui.reportmanager.exportrank.ExportRangePanel;
import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.ui.contexthelp.ContextHelp;
import com.evdevel.ui.contexthelp.ContextHelp2;
import com.evdevel.ui.wizard.WizardHost;
import com.evdevel.ui.wizard.WizardPage;
import com.evdevel.data.DateEntry;
import com.evdevel.awebrank.dates.DateTemplate;
import com.evdevel.awebrank.dates.PredefinedDateTemplate;
import com.evdevel.awebrank.dates.RelativeDateTemplate;
import com.evdevel.util.DisplayUtil;
import com.evdevel.util.IntegerUtils;
import com.evdevel.util.JulianDay;
import com.evdevel.util.Messages;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.text.DateFormat;
import java.util.AbstractList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Wizard page for displaying the date combo and setting the date for the displayed report. Also shows the
 * report scope panel.
 */
public class SelectReportInputs implements WizardPage
{

	/**
	 * Returned by getMessage; validatePage resets it to the generic empty-report text on every
	 * run, so a multi-date warning from an earlier check does not linger.
	 */
	private String warningText = Messages.get(resourceBundle, "report.empty.warning.text");
	private String pageId;
	private WizardHost wizard;
	private JPanel panel;
	private JComboBox previousDateCombo;
	private JComboBox dateCombo;
	private JSpinner dateCountSpinner;
	private JCheckBox comparisonCheckBox;
	private Project project;
	/**
	 * Read only by createPanel: true builds the date panel, false builds an ExportRangePanel, so
	 * it must be set before the panel is created.
	 */
	private boolean standardRange;
	private ExportRangePanel exportRangePanel;
	/**
	 * Number of custom templates in the main combo, shared by all instances because the static
	 * renderer reads it; templates start at index 1, so the separator drawn under this index falls
	 * under the last template. Stays -1 until a multiple-select context is built.
	 */
	private static int comparisonDateCount = -1;

	private static final ResourceBundle resourceBundle = Application.GetResourceBundle();

	/**
	 * DateComboRenderer switches on these same literal values, so a change here needs the matching
	 * case there, and no marker may equal a Julian day that the combos list.
	 */
	private static final Integer lastUpdateMarker = IntegerUtils.toInteger(-1);
	private static final Integer firstUpdateMarker = IntegerUtils.toInteger(-2);
	private static final Integer defineMarker = IntegerUtils.toInteger(-3);
	private static final Integer firstUpdateWeekMarker = IntegerUtils.toInteger(-4);
	private static final Integer firstUpdateMonthMarker = IntegerUtils.toInteger(-5);
	private static final Integer firstUpdateYearMarker = IntegerUtils.toInteger(-6);


	/**
	 * Creates a new instance of the wizard page with default values.
	 *
	 * @param wizard reference to the wizard object that hosts this {@link com.evdevel.ui.wizard.WizardPage WizardPage}
	 * @param project the current project
	 */
	public SelectReportInputs(WizardHost wizard, Project project)
	{
		this.wizard = wizard;
		this.project = project;
		standardRange = true;
		pageId = "reportinput";
	}


	public Icon getIcon()
	{
		return null;
	}


	/**
	 * Checks selected dates, types and periods in that order, and a missing or empty list fails
	 * with the generic warning; only when all three exist can the multi-date plus last-update case
	 * fail, and that case alone sets its own warning.
	 */
	public boolean validatePage()
	{
		warningText = Messages.get(resourceBundle, "report.empty.warning.text");
		ReportContext context = (ReportContext)wizard.getContext();
		AbstractList selectedDates = context.getSelectedDates();
		if (selectedDates != null && selectedDates.size() != 0)
		{
			AbstractList selectedTypes = context.getSelectedTypes();
			if (selectedTypes != null && selectedTypes.size() != 0)
			{
				AbstractList selectedPeriods = context.getSelectedPeriods();
				if (selectedPeriods == null || selectedPeriods.size() == 0)
					return false;
				else
				{
					if (context.isMultiDate() && context.isLastUpdate())
					{
						warningText = Messages.get(resourceBundle, "global.multidate.warning");
						return false;
					}
					return true;
				}
			}
			else
				return false;
		}
		else
			return false;
	}


	public void setStandardRange(boolean standardRange)
	{
		this.standardRange = standardRange;
	}


	public boolean isStandardRange()
	{
		return standardRange;
	}


	public Object getMessage()
	{
		return warningText;
	}


	public int getPriority()
	{
		return 0;
	}


	public String getHint()
	{
		return "";
	}


	public boolean isLastPage()
	{
		return false;
	}


	public void initialize()
	{
		// not used
	}


	/**
	 * Every call builds new components and reassigns the combo, spinner and checkbox fields;
	 * export mode does not create them, so disableComparison and enableComparison need a
	 * standard-range panel first.
	 */
	public JPanel createPanel()
	{
		panel = new JPanel(new BorderLayout());
		if (standardRange)
			panel.add(buildDatePanel(), BorderLayout.NORTH);
		else
		{
			exportRangePanel = new ExportRangePanel(project, wizard);
			panel.add(exportRangePanel, BorderLayout.NORTH);
		}
		panel.add((new ReportScopePanel(wizard)).buildPanel(), BorderLayout.CENTER);
		return panel;
	}


	public String getSubtitle()
	{
		return "";
	}


	public String getDescription()
	{
		return Messages.get(Application.GetResourceBundle(), "select.rep.input.desc");
	}


	public void setPageId(String pageId)
	{
		if (pageId != null)
			this.pageId = pageId;
	}


	public String getPageId()
	{
		return pageId;
	}


	public boolean isNavigable()
	{
		return true;
	}


	public void onActiveChanged(boolean flag)
	{
		// not used
	}


	/**
	 * Private method to populate the date values used for reports or charts.
	 *
	 * @param dt a vector of date entries
	 * @param customDates a vector of date templates, may be <code>null</code>
	 *
	 */
	private void populateDateCombo(Vector dt, Vector customDates)
	{
		// With no date entries the combo stays completely empty, without even the last-update
		// marker. Otherwise the layout is fixed: marker at 0, then templates, then one Julian day
		// per entry from the end of the vector back. Example: templates t1, t2 and entries d0..d4
		// give last update, t1, t2, d4, d3, d2, d1, d0.
		if (dt == null || dt.size() == 0)
			return;
		dateCombo.addItem(lastUpdateMarker);
		if (customDates != null)
		{
			for (int i = 0; i < customDates.size(); ++i)
				dateCombo.addItem(customDates.get(i));
		}
		for (int i = dt.size()-1; i >=0; --i)
		{
			JulianDay jd = ((DateEntry)dt.get(i)).getDate();
			int juD = jd.GetJulianDay();
			dateCombo.addItem(IntegerUtils.toInteger(juD));
		}

	}


	/**
	 * Private method for building the date panel for selecting the date reports/charts
	 * should use(first date selected, last date selected or custom range).
	 * This panel will hold a "last update" option, date combo and previous update combo.
	 *
	 */
	private JPanel buildDatePanel()
	{
		JPanel panelRoot = new JPanel(new BorderLayout());
		JPanel panel1 = new JPanel(new GridBagLayout());
		panelRoot.add(panel1, BorderLayout.CENTER);
		dateCombo = new JComboBox();
		dateCombo.setRenderer(new DateComboRenderer(true));
		previousDateCombo = new JComboBox();
		previousDateCombo.setRenderer(new DateComboRenderer(false));
		// Templates are loaded only for multiple-select contexts, and their count is published for
		// the renderer's separator.
		Vector dt = ((ReportContext) wizard.getContext()).getDateTemplateList();
		Vector customDates = null;
		ReportContext rc = (ReportContext) wizard.getContext();
		if (rc.isMultipleSelect())
		{
			customDates = project.GetMultipleSelectDateTemplates(null);
			comparisonDateCount = customDates.size();
		}
		// Only multiple-select contexts have templates, so a leftover custom-date flag is cleared
		// here; this keeps customDates non-null in the search below.
		if (!rc.isMultipleSelect() && rc.isCustomDate())
			rc.setCustomDate(false);
		populateDateCombo(dt, customDates);
		if (rc.isCustomDate())
		{
			DateTemplate dateToLook = null;
			for (Iterator it = customDates.iterator(); it.hasNext();)
			{
				DateTemplate template = (DateTemplate) it.next();
				if (rc.getDateSelection() == -2)
				{
					if (template.getValue() == rc.getSelectedJulianDay())
					{
						dateToLook = template;
						break;
					}
				}
				else if (template instanceof RelativeDateTemplate)
				{
					if (!rc.isLastUpdate() && rc.getDateSelection() ==
						template.getMode())
					{
						dateToLook = template;
						break;
					}
				}
				else if (rc.isLastUpdate() && rc.getDateSelection() ==
					template.getMode())
				{
					dateToLook = template;
					break;
				}
			}
			if (dateToLook == null)
			{
				dateToLook = (DateTemplate)customDates.get(0);
			}
			dateCombo.setSelectedItem(dateToLook);
		}
		else
		{
			// in the 'last update' case
			dateCombo.setSelectedItem(IntegerUtils.toInteger(wizard.getContext().getCurrentJulianDay()));
		}
		// If the current day was not in the list, the non-editable combo keeps its previous
		// selection. Index 1 is treated like the marker at 0, so the comparison list starts from
		// the last vector entry.
		int selIndex = dateCombo.getSelectedIndex();
		if (selIndex == 1)
			selIndex = 0;
		populatePreviousCombo(selIndex, dt, true);
		// Listeners are attached after the initial selections, so restoring saved state neither
		// writes back into the context nor rebuilds the comparison combo.
		dateCombo.addItemListener(new DateItemListener(dt));
		previousDateCombo.addItemListener(new PreviousDateItemListener());
		comparisonCheckBox = new JCheckBox(Messages.get(Application.GetResourceBundle(), "show.comparison.with"));
		comparisonCheckBox.setSelected(wizard.getContext().isComparisonShown());
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.anchor = GridBagConstraints.WEST;
		gbc.gridx = 0;
		gbc.gridy = 0;
		JLabel dateDescLab = new JLabel(Messages.get(Application.GetResourceBundle(), "date.desc"));
		JPanel p = new JPanel(new FlowLayout());
		p.add(dateDescLab);
		panel1.add(p, gbc);
		++gbc.gridy;
		JPanel panel2 = new JPanel(new FlowLayout());
		panel2.add(new JLabel(Messages.get(AbstractApplication.GetResourceBundle(), "chart.date") + ":"));
		panel2.add(dateCombo);
		panel1.add(panel2, gbc);
		gbc.gridx = 0;
		gbc.gridy++;
		p = new JPanel(new BorderLayout());
		p.add(comparisonCheckBox, BorderLayout.WEST);
		p.add(previousDateCombo, BorderLayout.CENTER);
		JPanel spinPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
		dateCountSpinner = new CustomSpinner();
		dateCountSpinner.setEditor(new AbstractUserInterface.CustomSpinnerEditor(dateCountSpinner));
		spinPanel.add(Box.createHorizontalStrut(5));
		spinPanel.add(dateCountSpinner);
		// Zero or negative counts are reset to 1; that setValue fires this listener again, and the
		// context receives at least 1 either way.
		dateCountSpinner.addChangeListener(new ChangeListener()
			{
				public void stateChanged(ChangeEvent e)
				{
					Integer nr = (Integer)dateCountSpinner.getValue();
					if (nr.intValue() <= 0)
						dateCountSpinner.setValue(IntegerUtils.toInteger(1));
					wizard.getContext().setComparisonCount(nr.intValue() <= 0? 1 : nr.intValue());
				}
			});
		// Set after the listener exists, so a stored count below 1 is corrected too: a stored 0
		// shows and stores 1.
		dateCountSpinner.setValue(IntegerUtils.toInteger(wizard.getContext().getComparisonCount()));
		spinPanel.add(Box.createHorizontalStrut(3));
		p.add(spinPanel, BorderLayout.EAST);
        comparisonCheckBox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                boolean isSelected=comparisonCheckBox.isSelected();
                previousDateCombo.setEnabled(isSelected);
                wizard.getContext().setComparisonShown(isSelected);
            }
        });
		// Starts enabled only when the checkbox is both ticked and enabled.
		previousDateCombo.setEnabled(comparisonCheckBox.isSelected() && comparisonCheckBox.isEnabled());
		updateSpinnerVisibility(previousDateCombo);
		panel1.add(p, gbc);
		gbc.gridwidth = 3;
		gbc.weightx = 1.0;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		panel1.add(Box.createGlue(), gbc);
		panel1.setBorder(BorderFactory.createTitledBorder(Messages.get(Application.GetResourceBundle(), "chart.date")));
		// A custom template excludes comparison: disabling selects the last-update marker, and if
		// that changes the selection the listener stores -1 as the previous day.
		if (rc.isCustomDate())
			disableComparison();
		else
			enableComparison();
		return panelRoot;

	}


	/**
	 * Renders the combo for the previous date selection.
	 *
	 * @param index the index of the currently selected date
	 * @param dateTemplates a vector of the available date entries
	 * @param firstTime <code>true</code> if this is the first time that the previous combo is being populated,
	 * <code>false</code> otherwise
	 */
	private void populatePreviousCombo(int index, Vector dateTemplates, boolean firstTime)
	{
		// Rebuilds from scratch, with six fixed markers before any dates.
		previousDateCombo.removeAllItems();
		previousDateCombo.addItem(lastUpdateMarker);
		previousDateCombo.addItem(defineMarker);
		previousDateCombo.addItem(firstUpdateWeekMarker);
		previousDateCombo.addItem(firstUpdateMonthMarker);
		previousDateCombo.addItem(firstUpdateYearMarker);
		previousDateCombo.addItem(firstUpdateMarker);
		// Stores the main combo's Integer selection as the current Julian day, which is -1 for
		// last update; a template selection leaves the current day unchanged.
		Object selCombo = dateCombo.getSelectedItem();
		if (selCombo instanceof Integer)
		{
			Integer itm = (Integer)selCombo;
			wizard.getContext().setCurrentJulianDay(itm.intValue());
		}
		int selectedIndex = -1;
		int templateCount = 0;
		for (int i = 0; i < dateCombo.getItemCount(); ++i)
		{
			if (dateCombo.getItemAt(i) instanceof DateTemplate)
				++templateCount;
		}
		// Turns a main-combo index into a 1-based position among the dates, which follow the
		// marker and the templates. Example: with 2 templates, index 4 becomes 2, and the loop
		// starts at size - 2, the same entry that index shows.
		if (index > templateCount)
			index -= templateCount;
		// The marker, the item at index 1 or a non-positive index all start from the last vector
		// entry.
		if (dateCombo.getSelectedIndex() == 0 || dateCombo.getSelectedIndex() == 1 ||
			index <=0)
		{
			index = 1;
		}
			// Walks from the selected date toward the start of the vector and keeps only days
			// before the context's first Julian day; with one entry or none, only the markers
			// remain.
			if (dateTemplates != null  && dateTemplates.size() > 1)
			{
				for (int i = dateTemplates.size() - index; i >= 0; --i)
				{
					DateEntry date = (DateEntry)dateTemplates.get(i);
					int julianDay = date.getDate().GetJulianDay();
					if (julianDay < wizard.getContext().getFirstJulianDay())
						previousDateCombo.addItem(IntegerUtils.toInteger(julianDay));
				}
			}
		// As selectedIndex stays -1, only the first population restores the saved previous day;
		// later calls keep whatever selection the combo makes while being refilled.
		if (selectedIndex != -1 || firstTime)
			previousDateCombo.setSelectedItem(IntegerUtils.toInteger(wizard.getContext().getPreviousJulianDay()));
		// Writing the selection back keeps the context's previous day equal to the combo, marker
		// values included.
		Object obj = previousDateCombo.getSelectedItem();
		if (obj instanceof Integer)
		{
			Integer val = (Integer)obj;
			wizard.getContext().setPreviousJulianDay(val.intValue());
		}
	}


	/**
	 * Used internally to set the date count spinner to visible or invisible, depending on the date range that was
	 * selected.
	 * @param comboBox the date range combo.
	 */
	private void updateSpinnerVisibility(JComboBox comboBox)
	{
		// The spinner is shown only for the define marker (-3), and define mode follows the same
		// flag; a null or non-Integer selection hides it without touching define mode.
		Object item = comboBox.getSelectedItem();
		if (item != null && item instanceof Integer)
		{
			boolean spinnerVisible = (((Integer)item).intValue() == -3);
			setSpinnerVisible(spinnerVisible);
			wizard.getContext().setDefineMode(spinnerVisible);
			return;
		}
		setSpinnerVisible(false);
	}


	private void setSpinnerVisible(boolean visible)
	{
		if (dateCountSpinner != null)
			dateCountSpinner.setVisible(visible);
	}


	/**
	 * Disables the <i>previous update</i> combo and the <i>compare with</i> check-box.
	 */
	public void disableComparison()
	{
		// An empty combo is skipped because setSelectedIndex(0) throws on it.
		if (previousDateCombo.getItemCount() > 0)
            previousDateCombo.setSelectedIndex(0);
		previousDateCombo.setEnabled(false);
		comparisonCheckBox.setEnabled(false);
	}


	/**
	 * Enables the <i>previous update</i> combo and the <i>compare with</i> check-box.
	 */
	public void enableComparison()
	{
		if (!previousDateCombo.isEnabled())
			previousDateCombo.setEnabled(true);
		if (!comparisonCheckBox.isEnabled())
			comparisonCheckBox.setEnabled(true);
	}


	/**
	 * Used for rendering the dates correctly, along with any extra text.
	 */
	static class DateComboRenderer extends DefaultListCellRenderer
	{

		/**
		 * Formatter and labels are static, resolved once when the class loads and shared by both
		 * renderers.
		 */
		private static final DateFormat kDateFormat = Application.GetDateFormatter().getDateFormat();
		private final String kVariableStr;
		private static final String kFirstUpdate = Messages.get("first.upd");
		private static final String kDefine = Messages.get("define");
		private static final String kFirstUpdateWeek = Messages.get("first.upd.week");
		private static final String kFirstUpdateMonth = Messages.get("first.upd.month");
		private static final String kFirstUpdateYear = Messages.get("first.upd.year");
		/**
		 * True for the main combo: selects the last-update label for -1 and turns on the separator
		 * lines.
		 */
		private boolean mCurrent;


		public DateComboRenderer(boolean isCurrent)
		{
			mCurrent = isCurrent;
			if (mCurrent)
				kVariableStr = Messages.get(resourceBundle, "last.upd");
			else
				kVariableStr = Messages.get(resourceBundle, "prev.upd");
		}




		@Override
		public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
				boolean cellHasFocus)
		{
			Component rendererComponent = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
			// Replaces the border set by the superclass, so only the separator rows chosen below
			// draw a line.
			setBorder(BorderFactory.createEmptyBorder());
			if (value instanceof Integer)
			{
				int jd = ((Integer) value).intValue();
				switch (jd)
				{
					case -1:
						setText(kVariableStr);
						// Swing passes -1 when painting the closed combo, so this separator under
						// the marker appears only in the popup list.
						if (mCurrent && index == 0)
							setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, Color.black));
						break;

					case -2:
						setText(kFirstUpdate);
						break;

					case -3:
						setText(kDefine);
						break;

					case -4:
						setText(kFirstUpdateWeek);
						break;

					case -5:
						setText(kFirstUpdateMonth);
						break;

					case -6:
						setText(kFirstUpdateYear);
						break;

					default:
						JulianDay julianDay = new JulianDay(jd);
						setText(kDateFormat.format(julianDay.GetGregorianDate()));

				}
			}
			else
			{
				// Non-Integer items are templates. Example: with 3 templates at indexes 1 to 3,
				// the line falls under index 3, just above the first date.
				if (index == comparisonDateCount && mCurrent)
				{
					setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, Color.black));
				}
			}
			return rendererComponent;

		}

	}


	class DateItemListener implements ItemListener
	{

		private Vector dateTemplates;


		public DateItemListener(Vector dateTemplates)
		{
			this.dateTemplates = dateTemplates;
		}


		/**
		 * The state change is not checked, so this runs for both the deselection and the selection
		 * event of one change, and both calls see the new selection.
		 */
		public void itemStateChanged(ItemEvent event)
		{
			JComboBox theCombo = (JComboBox)event.getSource();
			Object item = theCombo.getSelectedItem();
			ReportContext rc = (ReportContext)wizard.getContext();
			// A template switches the context to custom-date mode and copies its mode, value and
			// predefined flag.
			if (item instanceof DateTemplate)
			{
				disableComparison();
				DateTemplate dt = (DateTemplate)item;
				rc.setDateTemplate(dt);
				rc.setCustomDate(true);
				rc.setDateMode(dt.getMode());
				rc.setDateValue(dt.getValue());
				rc.setPredefined(dt instanceof PredefinedDateTemplate);
			}
			else
			{
				// A marker or a day clears custom mode and the template, then rebuilds the
				// comparison list from the chosen position.
				rc.setCustomDate(false);
				rc.setDateTemplate((DateTemplate) null);
				enableComparison();
				int index = theCombo.getSelectedIndex();
				populatePreviousCombo(index, dateTemplates, false);
			}
		}
	}


	class PreviousDateItemListener implements ItemListener
	{

		/**
		 * Any Integer selection, marker or day, becomes the context's previous day.
		 */
		public void itemStateChanged(ItemEvent event)
		{
			JComboBox combo = (JComboBox)event.getSource();
			updateSpinnerVisibility(combo);
			Object obj = combo.getSelectedItem();
			if (!(obj instanceof Integer))
				return;
			Integer val = (Integer)obj;
			wizard.getContext().setPreviousJulianDay(val.intValue());
		}
	}

	public static class JulianDateComparator implements Comparator
	{

		/**
		 * Orders entries by descending Julian day: days 100 and 200 give diff -100 and return 1,
		 * so the later day sorts first.
		 */
		public int compare(Object obj1, Object obj2)
		{
			DateEntry de1 = (DateEntry)obj1;
			DateEntry de2 = (DateEntry)obj2;
			int diff = de1.getDate().GetJulianDay() - de2.getDate().GetJulianDay();
			if (diff < 0)
				return 1;
			return diff != 0 ? -1 : 0;
		}


	}

	/**
	 * Spinner for the date count, sized according to the display settings.
	 */
	private static class CustomSpinner extends JSpinner
	{

		public CustomSpinner()
		{
			if (DisplayUtil.isLargeFont())
				setPreferredSize(new Dimension(130, 23));
			else
				setPreferredSize(new Dimension(140, 25));
		}
	}

	private ContextHelp2 contextHelp;
	
	/**
	 * Built on the first request and cached, so every later call returns the same five topics.
	 */
	public ContextHelp2 getContextHelp()
	{
		if (contextHelp != null)
			return contextHelp;

		contextHelp = new ContextHelp2();
		contextHelp.add(ContextHelp.create("repwiz-inputs", null));
		contextHelp.add(ContextHelp.create("repwiz-inputs-dates", null));
		contextHelp.add(ContextHelp.create("repwiz-inputs-website", null));
		contextHelp.add(ContextHelp.create("repwiz-inputs-kw", null));
		contextHelp.add(ContextHelp.create("repwiz-inputs-ses", null));
		return contextHelp;
	}

}
