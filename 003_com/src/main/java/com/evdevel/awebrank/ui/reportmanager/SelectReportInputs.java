/*
 * Builds the report wizard step where the user picks the report date, an optional comparison date
 * and the queries, search engines and pages to include, and checks that step before the wizard
 * moves on. getPanel puts either the date controls or an ExportRangePanel above a
 * ReportInputPanel. The date combo, compare combo, spinner and checkbox write each change straight
 * into the wizard's ReportTemplate through listeners. In both combos, negative Integer items are
 * fixed choices that DateComboRenderer turns into labels, other Integers are Julian day numbers
 * shown as dates, and non-Integer items are date templates. The combos, spinner and checkbox exist
 * only after buildDateInputsPanel runs, so disableDateInputs and enableDateInputs need getPanel to
 * have been called with date inputs shown.
 */
package com.evdevel.awebrank.ui.reportmanager;

import com.evdevel.AbstractApplication;
import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.dates.DateRange2;
import com.evdevel.awebrank.dates.DateSelection;
import com.evdevel.awebrank.dates.IdentifiedItem;
import com.evdevel.awebrank.project.Project;
import com.evdevel.awebrank.reports.ReportTemplate;
import com.evdevel.awebrank.ui.reportmanager.exportrank.ExportRangePanel;
import com.evdevel.data.DateEntry;
import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.ui.JCombo;
import com.evdevel.ui.contexthelp.ContextHelpCatalog;
import com.evdevel.ui.contexthelp.LinkList;
import com.evdevel.ui.wizard.ReportWizardBase;
import com.evdevel.ui.wizard.WizardStep;
import com.evdevel.util.JulianDay;
import com.evdevel.util.LocalizedStrings;
import com.evdevel.util.OsDetector;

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
import java.util.HashSet;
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
 * Select the date range combo with date entries
 * Also show select from list panel with the queries, SEs and Pages to be
 * included in this report
 */
public class SelectReportInputs implements WizardStep {

    /**
     * Read before the static messages bundle is set up only if field initialisation order allows
     * it. isCompleted sets it again, so getMessage always shows the text from the last check.
     */
    private String warningText = LocalizedStrings.format(messages, "report.empty.warning.text");

    private String stepId;
    private ReportWizardBase wizard;
    private JPanel mainPanel;
    private JComboBox compareCombo;
    private JComboBox dateCombo;
    private JSpinner spinner;
    private JCheckBox comparisonCheckBox;
    private Project project;
    /**
     * Must be set before getPanel: true builds the date and comparison controls, false builds an
     * ExportRangePanel instead and leaves the combos, spinner and checkbox null.
     */
    private boolean showDateInputs;
    private ExportRangePanel exportRangePanel;

    /**
     * Static, so it is shared by every instance and every renderer. It holds the date combo row
     * after which DateComboRenderer draws a separator under template items. It is set only when
     * templates are loaded and otherwise keeps its earlier value, starting at -1.
     */
    private static int currentDateIndex = -1;
    private static final ResourceBundle messages = Application.getResourceBundle();
    /**
     * Fixed combo choices use negative values so they stay apart from the Julian day numbers
     * listed beside them. DateComboRenderer picks each label by these same numbers, written there
     * as literals.
     */
    private static final Integer lastUpdateItem = -1;
    private static final Integer firstUpdateItem = -2;
    private static final Integer defineItem = -3;
    private static final Integer firstUpdateWeekItem = -4;
    private static final Integer firstUpdateMonthItem = -5;
    private static final Integer firstUpdateYearItem = -6;

    private LinkList contextHelp;

    public SelectReportInputs(ReportWizardBase wizard, Project project) {
        this.wizard = wizard;
        this.project = project;
        this.showDateInputs = true;
        stepId = "reportinput";
    }

    public Icon getIcon() {
        return null;
    }

    /**
     * Checks, in order, that the filtered queries, the selected categories, the selected search
     * engines and the selected pages are each non-empty, and returns false at the first empty one.
     * The warning text is reset first so that the global multi-date message from an earlier failed
     * check does not linger. That message replaces it only for a global, multi-date report that
     * uses a project date template.
     */
    public boolean isCompleted() {
        warningText = LocalizedStrings.format(messages, "report.empty.warning.text");

        // warn user if queries list is empty or not selected
        ReportTemplate reportSettings = (ReportTemplate)wizard.getPreferences();
        AbstractList queries = reportSettings.getFilteredQueries();
        if (queries == null || queries.size() == 0) {
            return false;
        }
        // Categories matter only when grouping by categories without taking all of them; in that
        // case a null or empty id set blocks the step.
        if (reportSettings.isOrganizeByCategories() && !reportSettings.isAllQueryCategories()) {
            HashSet categories = reportSettings.getCategoryIds();
            if (categories == null || categories.size() == 0) {
                return false;
            }
        }

        // warn user if search engines list is empty or not selected
        AbstractList sesVector = reportSettings.getSelectedSes();
        if (sesVector == null || sesVector.size() == 0) {
            return false;
        }

        // warn user if pages are not selected for displaying
        AbstractList pages = reportSettings.getSelectedPages();
        if (pages == null || pages.size() == 0) {
            return false;
        }

        if (reportSettings.isGlobal() && reportSettings.isMultipleDate() && reportSettings.isProjectMultipleDateTemplate()) {
            warningText = LocalizedStrings.format(messages, "global.multidate.warning");
            return false;
        }

        return true;
    }

    public void setShowDateInputs(boolean showDateInputs) {
        this.showDateInputs = showDateInputs;
    }

    public boolean isShowDateInputs() {
        return showDateInputs;
    }

    public Object getMessage() {
        return warningText;
    }

    public int getMessageType() {
        return 0;
    }

    public String getMessageTitle() {
        return "";
    }

    public boolean isVisible() {
        return false;
    }

    public void onActivate() {
    }

    /**
     * Builds a fresh panel on every call. Through buildDateInputsPanel this replaces mainPanel and
     * the combo, spinner and checkbox fields, so listeners from an earlier build stay on the old
     * components.
     */
    public JPanel getPanel() {
        mainPanel = new JPanel(new BorderLayout());

        if (showDateInputs) {
            mainPanel.add(buildDateInputsPanel(), BorderLayout.NORTH);
        } else {
            exportRangePanel = new ExportRangePanel(project, wizard);
            mainPanel.add(exportRangePanel, BorderLayout.NORTH);
        }

        ReportInputPanel listsPanel = new ReportInputPanel(wizard);
        mainPanel.add(listsPanel.getPanel(), BorderLayout.CENTER);

        return mainPanel;
    }

    public String getTitle() {
        return "";
    }

    public String getDescription() {
        return LocalizedStrings.format(Application.getResourceBundle(), "select.rep.input.desc");
    }

    public void setStepId(String stepId) {
        if (stepId != null)
            this.stepId = stepId;
    }

    public String getHelpText() {
        return stepId;
    }

    public boolean isLastPage() {
        return true;
    }

    public void setActive(boolean active) {
    }

    /**
     * Fills the date combo in the order that the renderer and currentDateIndex rely on: the
     * last-update entry at row 0, then each date template, then the Julian day of each DateEntry,
     * walked from the end of sortedDates to its start. Example: two templates and dates at
     * positions 0..2 give the rows last-update, template, template, date2, date1, date0.
     */
    private void addDateItems(Vector sortedDates, Vector dateTemplates) {
        dateCombo.addItem(lastUpdateItem);

        if (dateTemplates != null) {
            for (Iterator e = dateTemplates.iterator(); e.hasNext();) {
                dateCombo.addItem(e.next());
            }
        }

        if (sortedDates != null && sortedDates.size() != 0) {
            Integer index = null;
            for (int i = sortedDates.size() - 1; i >= 0; --i) {
                index = ((DateEntry)sortedDates.get(i)).getJulianDay().GetJulianDay();
                dateCombo.addItem(index);
            }
        }
    }

    /**
     * Creates both combos, loads their items and restores the saved selection before the item
     * listeners are attached, so that setup does not trigger DateItemListener or
     * CompareItemListener. The layout has three rows: the prompt, the date combo, and the
     * comparison checkbox with the compare combo and spinner.
     */
    private JPanel buildDateInputsPanel() {
        JPanel container = new JPanel(new BorderLayout());

        JPanel datePanel = new JPanel(new GridBagLayout());
        container.add(datePanel, BorderLayout.CENTER);

        dateCombo = new JCombo();
        dateCombo.setRenderer(new DateComboRenderer(true));
        compareCombo = new JCombo();
        compareCombo.setRenderer(new DateComboRenderer(false));

        Vector sortedDates = ((ReportTemplate)wizard.getPreferences()).getDaysVector();
        Vector dateTemplates = null;
        ReportTemplate reportSettings = (ReportTemplate)wizard.getPreferences();
        // Date templates are offered only for current-rank-like reports. Otherwise dateTemplates
        // stays null and only the fixed entry and the dates are listed.
        if (reportSettings.isCurrentRankLike()) {
            dateTemplates = project.GetMultipleSelectDateTemplates(null);
            // index of the last date template, drawn with a separator below it
            currentDateIndex = dateTemplates.size();
        }
        // Clearing the multi-date flag for other report types makes sure the template search
        // below, which iterates dateTemplates, runs only when templates were loaded.
        if (!reportSettings.isCurrentRankLike() && reportSettings.isMultipleDate()) {
            reportSettings.setMultipleDate(false);
        }
        addDateItems(sortedDates, dateTemplates);

        // Finds the combo item that matches the saved template. With template id -2 it matches the
        // instance id against the stored template index. Otherwise DateRange2 items match by key
        // only for non-project templates, and any other item matches only for project templates.
        // Each pass without a match resets dateTemplate to null, so a search that finds nothing
        // falls back to the first template.
        if (reportSettings.isMultipleDate()) {
            IdentifiedItem dateTemplate = null;
            for (Iterator erator = dateTemplates.iterator(); erator.hasNext();) {
                dateTemplate = (IdentifiedItem)erator.next();
                if (reportSettings.getMultipleDateTemplateId() == -2) {
                    if (dateTemplate.getInstanceId() == reportSettings.getMultipleDateTemplateIndex()) {
                        break;
                    }
                } else {
                    if (dateTemplate instanceof DateRange2) {
                        if (!reportSettings.isProjectMultipleDateTemplate()) {
                            if (reportSettings.getMultipleDateTemplateId() == dateTemplate.getKey()) {
                                break;
                            }
                        }
                    } else {
                        if (reportSettings.isProjectMultipleDateTemplate()) {
                            if (reportSettings.getMultipleDateTemplateId() == dateTemplate.getKey()) {
                                break;
                            }
                        }
                    }
                }
                dateTemplate = null;
            }
            if (dateTemplate == null) {
                dateTemplate = (IdentifiedItem)dateTemplates.get(0);
            }
            dateCombo.setSelectedItem(dateTemplate);
        } else {
            // The saved date id is boxed to an Integer, so it selects the equal Julian day or
            // fixed entry in the list.
            dateCombo.setSelectedItem(wizard.getPreferences().getDateId());
        }

        int firstDateIndex = dateCombo.getSelectedIndex();
        if (firstDateIndex == 1)
            firstDateIndex = 0;
        // Passing true makes the compare combo reselect the saved previous day after its list is
        // rebuilt.
        updateCompareItems(firstDateIndex, sortedDates, true);
        dateCombo.addItemListener(new DateItemListener(sortedDates));
        compareCombo.addItemListener(new CompareItemListener());

        comparisonCheckBox = new JCheckBox(LocalizedStrings.format(Application.getResourceBundle(), "show.comparison.with"));
        comparisonCheckBox.setSelected(wizard.getPreferences().isComparisonShown());

        int rowCount = 0;

        // make constraints
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.anchor = GridBagConstraints.WEST;

        // first line
        gbc.gridx = 0;
        gbc.gridy = rowCount++;

        JLabel label = new JLabel(LocalizedStrings.format(Application.getResourceBundle(), "date.desc"));
        JPanel textPanel = new JPanel(new FlowLayout());
        textPanel.add(label);
        datePanel.add(textPanel, gbc);

        // second line
        gbc.gridy = rowCount++;
        JPanel otherPanel = new JPanel(new FlowLayout());
        otherPanel.add(new JLabel(LocalizedStrings.format(AbstractApplication.getResourceBundle(), "date") + ":"));
        otherPanel.add(dateCombo);
        datePanel.add(otherPanel, gbc);

        // third line
        gbc.gridx = 0;
        gbc.gridy = rowCount++;
        JPanel comparePanel = new JPanel(new BorderLayout());
        comparePanel.add(comparisonCheckBox, BorderLayout.WEST);
        comparePanel.add(compareCombo, BorderLayout.CENTER);

        JPanel spinnerCont = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        spinner = new CustomSpinner();
        AbstractUserInterface.CustomSpinnerEditor editor = new AbstractUserInterface.CustomSpinnerEditor(spinner);
        spinner.setEditor(editor);
        spinnerCont.add(Box.createHorizontalStrut(5));
        spinnerCont.add(spinner);
        // A value of zero or below is pushed back to 1; that setValue fires this listener again
        // with 1. Both passes store a compare count of at least 1. Example: typing 0 shows 1 and
        // stores 1.
        spinner.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                Integer num = (Integer)spinner.getValue();
                if (num.intValue() <= 0)
                    spinner.setValue(1);
                ((ReportTemplate)wizard.getPreferences()).setCompareCount(num.intValue() <= 0 ? 1 : num.intValue());
            }
        });

        // The change listener is already attached here, so a restored count that changes the
        // spinner's value also passes through the clamp above.
        spinner.setValue(((ReportTemplate)wizard.getPreferences()).getCompareCount());
        spinnerCont.add(Box.createHorizontalStrut(3));
        comparePanel.add(spinnerCont, BorderLayout.EAST);

        // Keeps the compare combo's enabled state and the template's show-comparison flag in step
        // with the checkbox.
        comparisonCheckBox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                boolean selected = comparisonCheckBox.isSelected();
                compareCombo.setEnabled(selected);
                wizard.getPreferences().setShowComparison(selected);
            }
        });

        // disable the compare combo if showComparison is false
        boolean compareComboEnabled = comparisonCheckBox.isSelected() && comparisonCheckBox.isEnabled();
        compareCombo.setEnabled(compareComboEnabled);

        // Called once by hand because CompareItemListener reacts only to later changes. The
        // spinner is shown only when the restored compare item is the define entry.
        updateSpinnerVisibility(compareCombo);
        datePanel.add(comparePanel, gbc);

        gbc.gridwidth = 3;
        gbc.weightx = 1.0;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        datePanel.add(Box.createGlue(), gbc);
        datePanel.setBorder(BorderFactory.createTitledBorder(LocalizedStrings.format(Application.getResourceBundle(),
                                                                                     "date")));
        // A multi-date template selection puts the compare combo back on its first row and locks
        // comparison. This is the same state DateItemListener sets when a template is picked.
        if (reportSettings.isMultipleDate()) {
            disableDateInputs();
        } else {
            enableDateInputs();
        }
        return container;
    }

    /**
     * Method to update the items that are shown in the compare combo
     */
    private void updateCompareItems(int firstDateIndex, Vector sortedDates, boolean selectFirstItem) {
        compareCombo.removeAllItems();
        compareCombo.addItem(lastUpdateItem);
        compareCombo.addItem(defineItem);
        compareCombo.addItem(firstUpdateWeekItem);
        compareCombo.addItem(firstUpdateMonthItem);
        compareCombo.addItem(firstUpdateYearItem);
        compareCombo.addItem(firstUpdateItem);
        
        // save current date set
        Object firstItem = dateCombo.getSelectedItem();
        if (firstItem instanceof Integer) {
            Integer firstDate = (Integer)firstItem;
            wizard.getPreferences().setDateId(firstDate.intValue());
        }

        int defaultIndex = -1;
        if (dateCombo.getSelectedIndex() == 0 || dateCombo.getSelectedIndex() == 1 || firstDateIndex <= 0) {
            int compareIndex = 1;
        }
        if (sortedDates != null && sortedDates.size() > 1) {
            Integer index = null;
            for (int i = sortedDates.size() - 1; i >= 0; --i) {
                index = ((DateEntry)sortedDates.get(i)).getJulianDay().GetJulianDay();
                if (index.intValue() < wizard.getPreferences().getDateId()) {
                    compareCombo.addItem(index);
                }
            }
        }
        // defaultIndex is still -1 here, so the saved previous day is reselected only when the
        // caller passes true. The selected compare item is then stored back as the previous day.
        if (defaultIndex != -1 || selectFirstItem) {
            compareCombo.setSelectedItem(wizard.getPreferences().getPrevDay());
        }
        // save compare date;
        Object secondItem = compareCombo.getSelectedItem();
        if (secondItem instanceof Integer) {
            Integer compareDate = (Integer)secondItem;
            wizard.getPreferences().setPrevDay(compareDate.intValue());
        }
    }

    /**
     * Shows the spinner and sets the custom-previous flag only when the selected item is the
     * define entry (-3). A null or non-Integer selection just hides the spinner and leaves the
     * flag as it was.
     */
    private void updateSpinnerVisibility(JComboBox compareCombo) {
        Object item = compareCombo.getSelectedItem();
        if (item != null && item instanceof Integer) {
            Integer compareDate = (Integer)item;
            boolean isDefine = compareDate.intValue() == -3;
            setSpinnerVisible(isDefine);
            wizard.getPreferences().setCustomPrevious(isDefine);
        } else {
            setSpinnerVisible(false);
        }
    }

    /**
     * The spinner field is null until buildDateInputsPanel creates it; this check skips that case.
     */
    private void setSpinnerVisible(boolean isVisible) {
        if (spinner != null) {
            spinner.setVisible(isVisible);
        }
    }

    /**
     * Disable the comparison combo (and checkbox)
     */
    public void disableDateInputs() {
        // Selecting row 0 puts the compare combo back on its first fixed entry before locking it.
        // Once CompareItemListener is attached, this also hides the spinner and stores that entry
        // as the previous day.
        if (compareCombo.getItemCount() > 0) {
            compareCombo.setSelectedIndex(0);
        }
        compareCombo.setEnabled(false);
        comparisonCheckBox.setEnabled(false);
    }

    /**
     * Only re-enables the two controls; it does not bring back a compare selection that
     * disableDateInputs changed.
     */
    public void enableDateInputs() {
        if (!compareCombo.isEnabled()) {
            compareCombo.setEnabled(true);
        }
        if (!comparisonCheckBox.isEnabled()) {
            comparisonCheckBox.setEnabled(true);
        }
    }

    /**
     * Built on first use and cached, so the five help links are looked up once per instance.
     */
    public LinkList getHelpContext() {
        if (contextHelp != null)
            return contextHelp;

        contextHelp = new LinkList();
        contextHelp.addLink(ContextHelpCatalog.getContextHelp("repwiz-inputs", null));
        contextHelp.addLink(ContextHelpCatalog.getContextHelp("repwiz-inputs-dates", null));
        contextHelp.addLink(ContextHelpCatalog.getContextHelp("repwiz-inputs-website", null));
        contextHelp.addLink(ContextHelpCatalog.getContextHelp("repwiz-inputs-kw", null));
        contextHelp.addLink(ContextHelpCatalog.getContextHelp("repwiz-inputs-ses", null));
        return contextHelp;
    }

    // -----------------------------------------------------------------------

    private static class CustomSpinner extends JSpinner {

        /**
         * The preferred size differs between Windows and other platforms.
         */
        public CustomSpinner() {
            if (OsDetector.isWindows())
                setPreferredSize(new Dimension(130, 23));
            else
                setPreferredSize(new Dimension(140, 25));
        }

    }

    // -----------------------------------------------------------------------

    class DateItemListener implements ItemListener {

        /**
         * The same date vector the combo was filled from, reused here to rebuild the compare list.
         */
        private Vector sortedDates;

        public DateItemListener(Vector sortedDates) {
            this.sortedDates = sortedDates;
        }

        /**
         * Reads the combo's current selection instead of the event's item, so the deselect and
         * select events Swing sends for one change both act on the new choice. A template item
         * switches to multi-date mode and stores the template with its key, its instance id and
         * whether it is a DateSelection; buildDateInputsPanel later uses these to find it again.
         * An Integer item leaves multi-date mode and rebuilds the compare list without reselecting
         * the old previous day.
         */
        public void itemStateChanged(ItemEvent e) {
            JComboBox dateCombo = (JComboBox)e.getSource();
            Object item = dateCombo.getSelectedItem();
            ReportTemplate reportSettings = (ReportTemplate)wizard.getPreferences();
            if (item instanceof IdentifiedItem) {
                disableDateInputs();
                IdentifiedItem dateTemplate = (IdentifiedItem)item;
                reportSettings.setMultipleDateTemplate(dateTemplate);
                reportSettings.setMultipleDate(true);
                reportSettings.setMultipleDateTemplateId(dateTemplate.getKey());
                reportSettings.setMultipleDateTemplateIndex(dateTemplate.getInstanceId());
                reportSettings.setProjectMultipleDateTemplate(dateTemplate instanceof DateSelection);
            } else {
                reportSettings.setMultipleDate(false);
                reportSettings.setMultipleDateTemplate((IdentifiedItem)null);
                enableDateInputs();
                int index = dateCombo.getSelectedIndex();
                updateCompareItems(index, sortedDates, false);
            }
        }
    }

    // -----------------------------------------------------------------------

    class CompareItemListener implements ItemListener {

        /**
         * Every compare item is an Integer, so each change stores the new previous day after the
         * spinner and custom-previous flag are updated. The type check only guards against other
         * selections such as null.
         */
        public void itemStateChanged(ItemEvent e) {
            JComboBox compareCombo = (JComboBox)e.getSource();
            updateSpinnerVisibility(compareCombo);
            Object item = compareCombo.getSelectedItem();
            if (!(item instanceof Integer)) {
                return;
            }
            Integer compareDate = (Integer)item;

            wizard.getPreferences().setPrevDay(compareDate.intValue());
        }
    }

    // -----------------------------------------------------------------------

    public static class DateComparator implements Comparator {

        /**
         * Orders entries by descending Julian day. Example: days 10 and 20 give a difference of
         * -10, so 1 is returned and the entry with day 20 sorts first.
         */
        public int compare(Object obj1, Object obj2) {
            DateEntry entry1 = (DateEntry)obj1;
            DateEntry entry2 = (DateEntry)obj2;
            int compare = entry1.getJulianDay().GetJulianDay() - entry2.getJulianDay().GetJulianDay();
            if (compare < 0)
                return 1;
            else if (compare == 0)
                return 0;
            else if (compare > 0)
                return -1;
            return -1;
        }

    }

    // -----------------------------------------------------------------------

    static class DateComboRenderer extends DefaultListCellRenderer {

        /**
         * Static, so the date format and fixed labels are read once per class load and shared by
         * both renderers.
         */
        private static final DateFormat kDateFormat = Application.GetDateFormatter().getDateFormat();

        private static final String kFirstUpdate = LocalizedStrings.format(
                AbstractApplication.getResourceBundle(), "first.upd");
        private static final String kDefine =
                LocalizedStrings.format(AbstractApplication.getResourceBundle(), "define");
        private static final String kFirstUpdateWeek = LocalizedStrings.format(
                AbstractApplication.getResourceBundle(), "first.upd.week");
        private static final String kFirstUpdateMonth = LocalizedStrings.format(
                AbstractApplication.getResourceBundle(), "first.upd.month");
        private static final String kFirstUpdateYear = LocalizedStrings.format(
                AbstractApplication.getResourceBundle(), "first.upd.year");

        /**
         * Label for the -1 entry, taken from one of two message keys depending on whether this
         * renderer draws the date combo.
         */
        private final String kVariableStr;
        private boolean mCurrent;

        public DateComboRenderer(boolean current) {
            mCurrent = current;

            if (mCurrent) {
                kVariableStr = LocalizedStrings.format(messages, "last.upd");
            } else {
                kVariableStr = LocalizedStrings.format(messages, "prev.upd");
            }
        }

        /**
         * The border is cleared on every call because the same label is reused for all rows.
         * Non-Integer items keep their default text, and in the date combo only, the row at
         * currentDateIndex gets a bottom line. Integer items get a fixed label or, for any other
         * value, the Julian day formatted as a Gregorian date. The -1 entry gets a line only at
         * row 0 of the date combo, so no line is drawn in the closed combo, whose cell Swing
         * renders with index -1.
         */
        @Override
        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
                                                      boolean cellHasFocus) {

            Component comp = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

            setBorder(BorderFactory.createEmptyBorder());
            if (!(value instanceof Integer)) {
                if (index == currentDateIndex && !(mCurrent == false)) {
                    setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, Color.black));
                }
                return comp;
            }

            Integer julianDayValue = null;
            switch (((Integer)value).intValue()) {
                case -1:
                    setText(kVariableStr);
                    if (mCurrent && index == 0) {
                        setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, Color.black));
                    }
                    break;
                case -3:
                    setText(kDefine);
                    break;
                case -2:
                    setText(kFirstUpdate);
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
                    julianDayValue = (Integer)value;
                    JulianDay dt = new JulianDay(julianDayValue.intValue());
                    setText(kDateFormat.format(dt.GetGregorianDate()));
            }
            return comp;
        }
    }

}
