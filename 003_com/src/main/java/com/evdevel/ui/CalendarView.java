/*
 * Shows a modal month calendar of schedule templates, with one cell per day, and lets the user
 * pick a template to edit or a day on which to create one. BuildPanel lays out the navigation,
 * weekday headers, legend and Close button once. BuildMonthPanel rebuilds the grid of DayComponent
 * cells on each month change, asking every template whether it runs on each shown day. Each cell
 * holds a JList of that day's templates sorted by time, and SelectLists uses the shared
 * mRegisteredLists vector to keep a single selection across the grid. Choosing Edit or Create
 * stores the choice and hides the dialog, so the caller reads GetEditedTemplate or
 * GetCreateJulianDay after Show returns.
 */
package com.evdevel.ui;

import com.evdevel.AbstractApplication;
import com.evdevel.data.ProjectList;
import com.evdevel.resultset.ProjectResultSet;
import com.evdevel.settings2.ScheduleTemplate;
import com.evdevel.ui.util.ResourceIcons;
import com.evdevel.ui.util.SquareSwatchUtil;
import com.evdevel.util.JulianDay;
import com.evdevel.util.LocalizedStrings;
import com.evdevel.util.ReportHtmlHelper;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class CalendarView extends JDialog {

  /**
   * Templates to draw, kept by reference from the caller; every rebuild filters this list again
   * for each shown day.
   */
  private ArrayList mTemplates;

  private JDialog mParentDialog;

  private JPanel mMonthPanel;
  private JButton mClose;

  /**
   * Month being shown; BuildMonthPanel, DoNext and DoPrevious all treat it as the first day of
   * that month.
   */
  private JulianDay mCurrentMonth;
  private JPanel mNavigationPanel;
  private JButton mNextMonth;
  private JButton mPreviousMonth;
  private JLabel mMonthDisplay;
  private ProjectResultSet mProjectResultSet;
  /**
   * Set once at construction and never reassigned, so the passed and today flags stay relative to
   * when the dialog was built.
   */
  private JulianDay mToday;
  private static ResourceBundle mStrBundle = AbstractApplication.GetResourceBundle();

  /**
   * Storage keys under which the dialog size is kept between openings; Show reads them and
   * SavePrefs writes them.
   */
  private static final String kWidth  = "CalendarView.Width";
  private static final String kHeight = "CalendarView.Height";

  /**
   * JLists of the cells now on screen, filled by DayComponent.Build and cleared at the start of
   * each rebuild, so SelectLists only walks the current month's lists.
   */
  private Vector mRegisteredLists = new Vector();

  /**
   * Resource keys for the column headers, Monday first to match the leading-cell offset computed
   * in BuildMonthPanel.
   */
  private static final String[] kDayNames = { "scheduler.update.weekly.monday",
                                              "scheduler.update.weekly.tuesday",
                                              "scheduler.update.weekly.wednesday",
                                              "scheduler.update.weekly.thursday",
                                              "scheduler.update.weekly.friday",
                                              "scheduler.update.weekly.saturday",
                                              "scheduler.update.weekly.sunday"
                                            };

  /**
   * Days per month indexed by Calendar.MONTH, where January is 0; GetMonthDaysCount adds
   * February's leap day.
   */
  private static final int[] kMonthDays = {   31, /* jan */
                                              28, /* feb */
                                              31, /* mar */
                                              30, /* apr */
                                              31, /* may */
                                              30, /* jun */
                                              31, /* jul */
                                              31, /* aug */
                                              30, /* sep */
                                              31, /* oct */
                                              30, /* nov */
                                              31  /* dec */
                                            };

  /**
   * Resource keys for month names, also indexed by Calendar.MONTH.
   */
  private static final String[] kMonths = { "scheduler.update.monthly.jan",
                                            "scheduler.update.monthly.feb",
                                            "scheduler.update.monthly.mar",
                                            "scheduler.update.monthly.apr",
                                            "scheduler.update.monthly.may",
                                            "scheduler.update.monthly.jun",
                                            "scheduler.update.monthly.jul",
                                            "scheduler.update.monthly.aug",
                                            "scheduler.update.monthly.sep",
                                            "scheduler.update.monthly.oct",
                                            "scheduler.update.monthly.nov",
                                            "scheduler.update.monthly.dec"
                                          };

  private static final Color kNotCurrentMonthColor = Color.LIGHT_GRAY;
  private static final Color kCurrentMonthDayPassedColor = Color.GRAY;
  private static final Color kCurrentMonthDayNotPassedColor = Color.BLUE.darker();

  /**
   * One color per scheduler choice 0 to 3; the legend, the list text and the tooltip headline all
   * use them, the last two through GetForegroundFor.
   */
  private static final Color kDailyColor    = Color.RED.darker();
  private static final Color kWeeklyColor   = Color.GREEN.darker();
  private static final Color kMonthlyColor  = Color.BLUE.darker();
  private static final Color kOneTimeColor  = Color.BLACK;

  /**
   * Status texts are read once per dialog; kIsRunningStr already carries its leading space and
   * parentheses so it can be appended straight to the enabled text.
   */
  private final String kEnableStr   = LocalizedStrings.getString(AbstractApplication.GetResourceBundle(), "item.enabled");
  private final String kDisableStr  = LocalizedStrings.getString(AbstractApplication.GetResourceBundle(), "item.disabled");
  private final String kIsRunningStr  = " (" + LocalizedStrings.getString(AbstractApplication.GetResourceBundle(), "is.running") + ")";


  /**
   * Results read by the caller after the modal dialog closes; each stays null unless its popup
   * item was used.
   */
  private JulianDay mCreateNewDay;
  private ScheduleTemplate mEditedTemplate;

  /**
   * The third super argument makes the dialog modal, so Show blocks until it is hidden.
   * pCurrentMonth must already be set as mCurrentMonth before BuildPanel, whose navigation label
   * and grid read it.
   */
  public CalendarView(JDialog pDialog, ArrayList pTemplates, JulianDay pCurrentMonth, ProjectResultSet pResult) {
    super(pDialog, LocalizedStrings.getString(mStrBundle, "calendar.view"), true);

    mTemplates = pTemplates;
    mCurrentMonth = pCurrentMonth;
    mParentDialog = pDialog;
    mProjectResultSet = pResult;
    mToday = new JulianDay();
    // Closing through the window frame saves the size just as the Close button does.
    addWindowListener(new WindowAdapter() {
        public void windowClosing(WindowEvent evt) {
          SavePrefs();
        }
    });

    BuildPanel();
  }

  /**
   * Restores the saved size, falling back to 1000 by 800, centers the dialog on the parent and,
   * because the dialog is modal, blocks until it is hidden.
   */
  public void Show(){
    this.setSize(AbstractApplication.GetApplicationStorage().getInt(kWidth, 1000),
                 AbstractApplication.GetApplicationStorage().getInt(kHeight, 800));

    this.setLocationRelativeTo(mParentDialog);
    this.setVisible(true);
  }

  private void SavePrefs(){
    AbstractApplication.GetApplicationStorage().setInt(kWidth, getWidth());
    AbstractApplication.GetApplicationStorage().setInt(kHeight, getHeight());
  }

  /**
   * Builds the fixed frame once: navigation and weekday headers on top, the month grid in the
   * center, the legend and Close below. mMonthPanel must exist before BuildMonthPanel runs last,
   * because that method only refills it.
   */
  public void BuildPanel() {
    mClose = new JButton(LocalizedStrings.getString(mStrBundle, "button.close"));
    mClose.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        SavePrefs();
        setVisible(false);
      }
    });

    mMonthPanel = new JPanel(new BorderLayout());
    mNavigationPanel = new JPanel(new BorderLayout(3, 3));

    JPanel lPanel = (JPanel) this.getContentPane();

    lPanel.setLayout(new BorderLayout());

    mNavigationPanel.add(BuildDayNamesPanel(), BorderLayout.SOUTH);
    mNavigationPanel.add(BuildNavControls(), BorderLayout.NORTH);

    lPanel.add(mNavigationPanel, BorderLayout.NORTH);
    lPanel.add(mMonthPanel, BorderLayout.CENTER);

    JPanel lButtonPanel = new JPanel(new FlowLayout());
    lButtonPanel.add(mClose);

    JPanel lBotomPanel = new JPanel(new BorderLayout());
    lBotomPanel.add(GetLegendPanel(), BorderLayout.NORTH);
    lBotomPanel.add(lButtonPanel, BorderLayout.SOUTH);

    lPanel.add(lBotomPanel, BorderLayout.SOUTH);

    lPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

    BuildMonthPanel();
  }

  private JPanel BuildNavControls() {
    JPanel lPanel = new JPanel(new FlowLayout());
    mPreviousMonth = new JButton("<<");
    mPreviousMonth.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        DoPrevious();
      }
    });
    mNextMonth = new JButton(">>");
    mNextMonth.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        DoNext();
      }
    });

    mMonthDisplay = new JLabel(GetDisplayForYearButton());
    lPanel.add(mPreviousMonth);
    lPanel.add(mMonthDisplay);
    lPanel.add(mNextMonth);

    return lPanel;
  }

  /**
   * Header text made of the localized month name, a dash and the year of mCurrentMonth.
   */
  private String GetDisplayForYearButton(){
    return LocalizedStrings.getString(mStrBundle,
                                 kMonths[mCurrentMonth.GetGregorianCalendar().get(Calendar.MONTH)]) +
           " - " +
           String.valueOf(mCurrentMonth.GetGregorianCalendar().get(Calendar.YEAR));
  }

  /**
   * Adding 32 days to the first of any month, whose length is at most 31, always lands inside the
   * following month. Example: the first of a 28-day month plus 32 is the fifth of the next.
   * GetJulianMonth of that day then becomes the new month value.
   */
  private void DoNext() {
    JulianDay lJulianDay = new JulianDay(mCurrentMonth.mDay + 32);
    mCurrentMonth = new JulianDay(lJulianDay.GetJulianMonth());
    mMonthDisplay.setText(GetDisplayForYearButton());
    BuildMonthPanel();
  }

  /**
   * One day back from the first of the month is the last day of the previous month, whose month
   * then becomes current.
   */
  private void DoPrevious() {
    JulianDay lJulianDay = new JulianDay(mCurrentMonth.mDay - 1);
    mCurrentMonth = new JulianDay(lJulianDay.GetJulianMonth());
    mMonthDisplay.setText(GetDisplayForYearButton());
    BuildMonthPanel();
  }

  /**
   * One bold label per weekday, in a single seven-column row with the same 3-pixel gaps as the
   * month grid, so each header sits above its day column.
   */
  private JPanel BuildDayNamesPanel() {
    JPanel lPanel = new JPanel(new GridLayout(1, 7, 3, 3));
    for (int i = 0 ; i < kDayNames.length ; i++) {
      JLabel lLabel = new JLabel(LocalizedStrings.getString(mStrBundle, kDayNames[i]));
      lLabel.setFont(lLabel.getFont().deriveFont(Font.BOLD));
      lPanel.add(lLabel);
    }
    return lPanel;
  }

  /**
   * Rebuilds the grid as whole Monday-to-Sunday weeks: days from the previous month pad the first
   * row, the month's own days follow, and days from the next month pad the last row. Old lists and
   * cells are dropped first so SelectLists never touches a discarded cell.
   */
  private void BuildMonthPanel() {
    mRegisteredLists.clear();
    mMonthPanel.removeAll();

    int lDaysNum = GetMonthDaysCount(mCurrentMonth);
    int lJulianDate = mCurrentMonth.GetJulianMonth();
    int lDayOfWeek = mCurrentMonth.GetGregorianCalendar().get(Calendar.DAY_OF_WEEK);

    // weeks start on Monday
    int lLeftDays = lDayOfWeek;
    // Calendar.DAY_OF_WEEK counts Sunday as 1 and Monday as 2, so subtracting 2 gives the number
    // of cells before day one in a Monday-first week, and Sunday's -1 wraps to 6. Example: a month
    // starting on Wednesday (4) gets 2 leading cells.
    lLeftDays --;
    lLeftDays--;
    if (lLeftDays < 0) {
      lLeftDays += 7;
    }

    // Cells needed to finish the last row; a result of 7 means the month already ends on a Sunday,
    // and the check below then adds none. Example: 31 days plus 2 leading cells is 33, 33 % 7 is
    // 5, so 2 trailing cells give 35 cells in five rows.
    int lFBleftDays = 7 - ((lDaysNum + lLeftDays) % 7);

    ArrayList lAlreadyDisaplyed = new ArrayList();

    // Padding cells are built as outside the month and always flagged as passed, so their
    // templates get the none icon, and the popup offers Create on them only through the
    // later-than-today test.
    for (int i = 0 ; i < lLeftDays ; i++){
      // Offsets run from lLeftDays down to 1 before the first day, so the row fills in date order.
      JulianDay lJulianDay = new JulianDay(lJulianDate - (lLeftDays - i));
      ArrayList lSchedulers = GetSchedulerTemplatesForDay(lJulianDay);
      lAlreadyDisaplyed.add(new DayComponent(lJulianDay, lSchedulers, false, true, false));
    }

    for (int i = 0 ; i < lDaysNum ; i ++){
      JulianDay lJulianDay = new JulianDay(lJulianDate + i);
      ArrayList lSchedulers = GetSchedulerTemplatesForDay(lJulianDay);
      // A day of the month counts as passed when its day number is strictly below today's, and as
      // today when the numbers are equal.
      lAlreadyDisaplyed.add(new DayComponent(lJulianDay,
                                             lSchedulers,
                                             true,
                                             (lJulianDay.mDay < mToday.mDay),
                                             lJulianDay.mDay == mToday.mDay));
    }

    if (lFBleftDays < 7){
      for (int i = 0; i < lFBleftDays; i++){
        JulianDay lJulianDay = new JulianDay(lJulianDate + lDaysNum + i);
        ArrayList lSchedulers = GetSchedulerTemplatesForDay(lJulianDay);
        lAlreadyDisaplyed.add(new DayComponent(lJulianDay, lSchedulers, false, true, false));
      }
    }

    // The padding makes the cell count a multiple of 7, so this division gives the exact row
    // count, from four to six.
    JPanel lPanel = new JPanel(new GridLayout(lAlreadyDisaplyed.size() / 7, 7, 3, 3));

     for (Iterator lIter = lAlreadyDisaplyed.iterator() ;
          lIter.hasNext() ; )
        lPanel.add((DayComponent) lIter.next());

     mMonthPanel.add(lPanel, BorderLayout.CENTER);
  }

  /**
   * Returns a fresh list of the templates that report being scheduled on the day, in mTemplates
   * order, or an empty list if none match. DayComponent sorts this list in place, which leaves
   * mTemplates untouched.
   */
  private ArrayList GetSchedulerTemplatesForDay(JulianDay pJulianDay){
    ArrayList lList = new ArrayList();

    for (Iterator lIter = mTemplates.iterator() ;
         lIter.hasNext() ;){
      ScheduleTemplate lTemplate = (ScheduleTemplate) lIter.next();
      if (lTemplate.isScheduledOn(pJulianDay)) lList.add(lTemplate);
    }
    return lList;
  }

  /**
   * Keeps a single selection across all cells: when one list gains a selection, every other list
   * holding one is cleared. Clearing fires those lists' own listeners, which stop at the null
   * check here, so the calls don't cascade.
   */
  private void SelectLists(JList pList){
    if (pList.getSelectedValue() == null) return;

    for (Iterator lIter = mRegisteredLists.iterator() ;
         lIter.hasNext() ;){
      JList lList = (JList) lIter.next();
      if ((pList != lList) && (lList.getSelectedValue() != null)) {
        lList.clearSelection();
      }
    }
  }

  /**
   * Names what the template runs. The result is null when there is no template or no command. A
   * priority other than -1 gives the project name looked up by that value in the result set.
   * Otherwise it gives the name of the project list with the template's list id, or the template's
   * own label when storage has no such list.
   */
  private String GetProjects(ScheduleTemplate pTemplate){
    if (pTemplate == null) return null;

    if (pTemplate.getExecuteCommand() == null) return null;

    String lPriorityName = null;
    if (pTemplate.getPriority() != -1){
      lPriorityName = mProjectResultSet.GetProjectName(pTemplate.getPriority());
    } else {
      ProjectList lProjList = AbstractApplication.GetApplicationStorage().
                                                  getProjectListById(pTemplate.getProjectListId());
      if (lProjList == null){
        return pTemplate.getLabel();
      }
      lPriorityName = lProjList.GetName();
    }

    return lPriorityName;
  }

  /**
   * Cuts a string longer than pLength to pLength - 3 characters plus three dots, so the result is
   * exactly pLength long. Example: a 35-character name with pLength 30 becomes 27 characters and
   * "...". pLength must be at least 3 for substring to accept the end index.
   */
  private static String TrimToLength(String pString, int pLength){
    if (pString.length() > pLength){
      return pString.substring(0, pLength - 3) + "...";
    }
    return pString;
  }

  /**
   * Length of pJulianDay's month from kMonthDays, with one day added for February in a leap year.
   */
  private int GetMonthDaysCount(JulianDay pJulianDay){
    int lMonth = pJulianDay.GetGregorianCalendar().get(Calendar.MONTH);
    if ((lMonth == Calendar.FEBRUARY) && IsYearBisect(pJulianDay)){
      return kMonthDays[lMonth] + 1;
    }

    return kMonthDays[lMonth];
  }

  /**
   * Gregorian leap rule: a year divisible by 4 is a leap year, except one divisible by 100 that is
   * not also divisible by 400, which reaches the inner test and returns false.
   */
  private boolean IsYearBisect(JulianDay pJulianDay){
    int lYear = pJulianDay.GetGregorianCalendar().get(Calendar.YEAR);

    if (lYear % 4 == 0){
      if (lYear % 100 == 0){
        return (lYear % 400 == 0);
      }
      return true;
    }
    return false;
  }

  /**
   * Maps scheduler choice 0 daily, 1 weekly, 2 monthly and 3 one-time to its color, the same order
   * GetSchedulerRepeat uses for names; any other value draws black.
   */
  private Color GetForegroundFor(ScheduleTemplate pTemplate){
    switch (pTemplate.getSchedulerChoice()){
      case 0:
        return kDailyColor;
      case 1:
        return kWeeklyColor;
      case 2:
        return kMonthlyColor;
      case 3:
        return kOneTimeColor;
    }
    return Color.black;
  }

  /**
   * Legend row of four swatch labels in grid columns 0 to 3, in choice order. Only the last label
   * gets weightx 1, so the first three keep their natural width and the spare width goes to the
   * last column.
   */
  private JPanel GetLegendPanel() {
    JPanel lPanel = new JPanel();
    lPanel.setLayout(new GridBagLayout());
    GridBagConstraints lGc = new GridBagConstraints();
    lGc.fill = GridBagConstraints.HORIZONTAL;
    lGc.gridx = 0;
    lGc.gridy = 0;
    lGc.anchor = GridBagConstraints.WEST;
    lGc.insets = new Insets(4, 4, 0, 4);
    lPanel.add(GetColorPanel(kDailyColor, LocalizedStrings.getString(mStrBundle, "scheduler.update.daily")), lGc);
    lGc.gridx = lGc.gridx + 1;
    lPanel.add(GetColorPanel(kWeeklyColor, LocalizedStrings.getString(mStrBundle, "scheduler.update.weekly")), lGc);
    lGc.gridx = lGc.gridx + 1;
    lPanel.add(GetColorPanel(kMonthlyColor, LocalizedStrings.getString(mStrBundle, "scheduler.update.monthly")), lGc);
    lGc.gridx = lGc.gridx + 1;
    lGc.weightx = 1d;
    lPanel.add(GetColorPanel(kOneTimeColor, LocalizedStrings.getString(mStrBundle, "scheduler.update.onetime")), lGc);
    lPanel.setBorder(BorderFactory.createTitledBorder(LocalizedStrings.getString(mStrBundle, "kw.analysis.legend")));
    return lPanel;
  }

  /**
   * Swing HTML tooltip: a bold headline in the template's choice color naming its project or list,
   * then one line each for status, type, kind, repeat, start date, next run and time.
   */
  private String GetTooltipForSchedulerTemplate(ScheduleTemplate pTemplate) {
    StringBuffer lStringBuffer = new StringBuffer("<html>");

    lStringBuffer.
      append("<b style='color:").
      append(ReportHtmlHelper.toHtmlColor(GetForegroundFor(pTemplate))).
      append(";'>").
      append(GetProjects(pTemplate)).
      append("</b><br>");

    lStringBuffer.append(GetSchedulerStatus(pTemplate)).append("<br>");
    lStringBuffer.append(GetSchedulerType(pTemplate)).append("<br>");
    lStringBuffer.append(GetSchedulerKind(pTemplate)).append("<br>");
    lStringBuffer.append(GetSchedulerRepeat(pTemplate.getSchedulerChoice())).append("<br>");
    lStringBuffer.append(GetStartDate(pTemplate)).append("<br>");
    lStringBuffer.append(GetNextRunDate(pTemplate)).append("<br>");
    lStringBuffer.append(GetTime(pTemplate));

    lStringBuffer.append("</html>");

    return lStringBuffer.toString();
  }

  public String GetTime(ScheduleTemplate pTemplate) {
    StringBuffer lStringBuffer = new StringBuffer("<b>");
    lStringBuffer.append(LocalizedStrings.getString(mStrBundle, "time"));
    lStringBuffer.append("</b>:&nbsp;");
    lStringBuffer.append(GetFormatedTime(pTemplate));
    return lStringBuffer.toString();
  }

  /**
   * Only hour and minute matter: the year, month and day are set to 0 and never printed. HH:mm
   * prints a 24-hour time with leading zeros, so hour 9 and minute 5 give 09:05.
   */
  public String GetFormatedTime(ScheduleTemplate pTemplate){
    GregorianCalendar lGregorianCalendar = new GregorianCalendar();
    lGregorianCalendar.set(0, 0, 0, pTemplate.getHour(), pTemplate.getMinute());
    Date lDate = lGregorianCalendar.getTime();
    SimpleDateFormat lTimeFormatter = new SimpleDateFormat("HH:mm");
    return lTimeFormatter.format(lDate);
  }

  public String GetStartDate(ScheduleTemplate pTemplate) {
    StringBuffer lStringBuffer = new StringBuffer("<b>");
    lStringBuffer.append(LocalizedStrings.getString(mStrBundle, "scheduler.startdate"));
    lStringBuffer.append("</b>:&nbsp;");
    lStringBuffer.append(ScheduleTemplate.formatDate(pTemplate.getStartDate()));
    return lStringBuffer.toString();
  }

  /**
   * computeNextRun is called on every call here, so the date reflects the moment the tooltip is
   * built.
   */
  public String GetNextRunDate(ScheduleTemplate pTemplate){
    StringBuffer lStringBuffer = new StringBuffer("<b>");
    lStringBuffer.append(LocalizedStrings.getString(mStrBundle, "next.run.date"));
    lStringBuffer.append("</b>:&nbsp;");
    lStringBuffer.append(ScheduleTemplate.formatDate(pTemplate.computeNextRun()));
    return lStringBuffer.toString();
  }

  /**
   * For a choice outside 0 to 3, the label is followed by an empty value.
   */
  public String GetSchedulerRepeat(int pSchedulerChoice) {
    StringBuffer lStringBuffer = new StringBuffer("<b>");
    lStringBuffer.append(LocalizedStrings.getString(mStrBundle, "repeat"));
    lStringBuffer.append("</b>:&nbsp;");
    switch (pSchedulerChoice) {
      case 0: lStringBuffer.append(LocalizedStrings.getString(mStrBundle, "scheduler.update.daily")); break;
      case 1: lStringBuffer.append(LocalizedStrings.getString(mStrBundle, "scheduler.update.weekly")); break;
      case 2: lStringBuffer.append(LocalizedStrings.getString(mStrBundle, "scheduler.update.monthly")); break;
      case 3: lStringBuffer.append(LocalizedStrings.getString(mStrBundle, "scheduler.update.onetime")); break;
    }
    return lStringBuffer.toString();
  }

  /**
   * A priority of -1 marks a template that runs a project list, the same branch GetProjects takes,
   * and shows as multiple; any other value shows as simple.
   */
  private String GetSchedulerKind(ScheduleTemplate pTemplate) {
    StringBuffer lStringBuffer = new StringBuffer("<b>");
    lStringBuffer.append(LocalizedStrings.getString(mStrBundle, "kind"));
    lStringBuffer.append("</b>:&nbsp;");
    lStringBuffer.append(LocalizedStrings.getString(AbstractApplication.GetResourceBundle(),
            pTemplate.getPriority() == -1 ?
            "multiple" :
            "simple"));
    return  lStringBuffer.toString();
  }

  /**
   * Normalized modes 0 and 1 get their own titles; every other value falls through to the generate
   * title.
   */
  private String GetSchedulerType(ScheduleTemplate pTemplate) {
    StringBuffer lStringBuffer = new StringBuffer();

    lStringBuffer.append("<b>").append(LocalizedStrings.getString(mStrBundle, "type")).append("</b>:&nbsp;");

    if (pTemplate.getNormalizedMode() == 0){
      lStringBuffer.append(LocalizedStrings.getString(mStrBundle, "dg.title"));
    } else if (pTemplate.getNormalizedMode() == 1) {
      lStringBuffer.append(LocalizedStrings.getString(mStrBundle, "backup.title"));
    } else {
      lStringBuffer.append(LocalizedStrings.getString(mStrBundle, "button.generate"));
    }

    return lStringBuffer.toString();
  }

  /**
   * A null or disabled template shows the disabled text in dark red. An enabled one shows green
   * text, with the running suffix added when the template is locked.
   */
  private String GetSchedulerStatus(ScheduleTemplate pTemplate) {
    StringBuffer lStringBuffer = new StringBuffer();
    String lStatusString = null;
    Color lColor = null;

    if (pTemplate != null && pTemplate.isEnabled()){
      lStatusString = kEnableStr;
      lColor = Color.GREEN.darker();
      if (pTemplate.isLocked()){
        lStatusString += kIsRunningStr;
      }
    } else {
      lStatusString = kDisableStr;
      lColor = Color.RED.darker();
    }

    lStringBuffer.
        append("<b>").
        append(LocalizedStrings.getString(mStrBundle, "status")).
        append("</b>:&nbsp;<font color='" + ReportHtmlHelper.toHtmlColor(lColor) + "'>").
        append(lStatusString).
        append("</font>");
    return lStringBuffer.toString();
  }

  private JLabel GetColorPanel(Color pColor, String pTitle) {
    JLabel lLabel = new JLabel(pTitle);
    SquareSwatchUtil.setSquareIcon(lLabel, pColor);
    return lLabel;
  }

  /**
   * Records the chosen template and hides the dialog, which returns control to the caller blocked
   * in Show.
   */
  private void DoEdit(ScheduleTemplate pTemplate){
    mEditedTemplate = pTemplate;
    setVisible(false);
  }

  /**
   * Records the day for a new template and hides the dialog; the caller reads it through
   * GetCreateJulianDay.
   */
  private void DoCreateNew(JulianDay pJulianDay) {
    mCreateNewDay = pJulianDay;
    setVisible(false);
  }

  public ScheduleTemplate GetEditedTemplate(){
    return mEditedTemplate;
  }

  public JulianDay GetCreateJulianDay(){
    return mCreateNewDay;
  }

  /**
   * One grid cell: a day label above a scrollable list of that day's templates. The flags passed
   * in decide colors, border width, icons and which popup items appear. The constructor sorts the
   * list before computing mLastTill12, because that field relies on time order.
   */
  class DayComponent extends JPanel {

    private JulianDay mDay;
    private ArrayList mScheduledTemplates;
    private boolean mIsInSelectedMonth;
    private boolean mDayPassed;
    private boolean mIsToday;
    /**
     * Last template, in time order, whose hour is before 12; the renderer draws a line under it to
     * split morning entries from the rest. Example: with 08:00, 11:30 and 14:00 it is the 11:30
     * one. Stays null when nothing runs before noon.
     */
    private ScheduleTemplate mLastTill12;

    public DayComponent(JulianDay pJulianDay,
                        ArrayList pScheduledTemplates,
                        boolean pIsInSelectedMonth,
                        boolean pDayPassed,
                        boolean pIsToday) {
      super(new BorderLayout());
      mDay = pJulianDay;
      mScheduledTemplates = pScheduledTemplates;
      Collections.sort(mScheduledTemplates, new TemplateTimeComparator());
      ComputeLastTill12();
      mIsInSelectedMonth = pIsInSelectedMonth;
      mDayPassed = pDayPassed;
      mIsToday = pIsToday;
      Build();
    }

    /**
     * The list is already sorted by time, so the last match in the loop is the latest morning
     * entry.
     */
    private void ComputeLastTill12(){
      for (Iterator lIter = mScheduledTemplates.iterator() ;
           lIter.hasNext() ;){
        ScheduleTemplate lTemplate = (ScheduleTemplate) lIter.next();
        if (lTemplate.getHour() < 12) mLastTill12 = lTemplate;
      }
    }

    public ScheduleTemplate GetLastTill12(){
      return mLastTill12;
    }

    private void Build() {
      // Days of the shown month get a plain number, gray once passed and blue otherwise. Padding
      // days get the number plus the month name in light gray.
      int lDayNum = mDay.GetGregorianCalendar().get(Calendar.DAY_OF_MONTH);
      int lMonth = mDay.GetGregorianCalendar().get(Calendar.MONTH);

      final JLabel lDay = new JLabel();
      lDay.setFont(lDay.getFont().deriveFont(Font.BOLD));

      if (mIsInSelectedMonth) {
        lDay.setForeground(mDayPassed ? kCurrentMonthDayPassedColor :
                                        kCurrentMonthDayNotPassedColor);
        lDay.setText(String.valueOf(lDayNum));
      } else {
        lDay.setForeground(kNotCurrentMonthColor);
        lDay.setText(String.valueOf(lDayNum) + " - " +
                              LocalizedStrings.getString(mStrBundle, kMonths[lMonth]));
      }

      Vector lCollection = new Vector(mScheduledTemplates);
      // Vector's collection constructor copies the sorted list, so the JList model holds its own
      // list in the same order.
      final JList lList = new JList(lCollection);
      lList.setBorder(BorderFactory.createEmptyBorder());
      lList.setCellRenderer(new ListRenderer(this));
      lList.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
      // Every selection change goes through SelectLists, so at most one cell in the grid shows a
      // selection.
      lList.addListSelectionListener(new ListSelectionListener() {
        public void valueChanged(ListSelectionEvent pEvt) {
          JList lSource = (JList) pEvt.getSource();
          SelectLists(lSource);
        }
      });

      // The same listener is attached to both the list and the day label. The popup trigger is
      // checked on both press and release because platforms differ in which event carries it.
      MouseAdapter lListener = new MouseAdapter() {
        public void mousePressed(MouseEvent e) {
          handlePopupTrigger(e);
        }

        public void mouseReleased(MouseEvent e) {
          handlePopupTrigger(e);
        }

        private void handlePopupTrigger(MouseEvent e) {
          if (e.isPopupTrigger()) {
            JPopupMenu lPopUpMenu = new JPopupMenu();
            Object lObject = lList.getSelectedValue();

            // With nothing selected, a popup click selects the row under the pointer, or the first
            // row when the click misses every row, so Edit has a target whenever the day has
            // templates.
            if ((lObject == null) && (lList.getModel().getSize() > 0)){
              int lSelectedIndex = lList.locationToIndex(e.getPoint());
              if (lSelectedIndex != -1){
                lList.setSelectedIndex(lSelectedIndex);
              } else {
                lList.setSelectedIndex(0);
              }
              lObject = lList.getSelectedValue();
            }

            final ScheduleTemplate lSelectedTemplate = (ScheduleTemplate) lObject;

            // A day before today with no template would get neither Edit nor Create, so no empty
            // menu is shown.
            if ((lSelectedTemplate == null) && mDayPassed && mDay.mDay < mToday.mDay){
              return;
            }

            // Edit is added only when a template is selected, and its listener keeps the reference
            // chosen for this click.
            JMenuItem lEditTemplate = new JMenuItem(LocalizedStrings.getString(mStrBundle, "calendar.edit"));
            lEditTemplate.addActionListener(new ActionListener() {
              public void actionPerformed(ActionEvent pEvt) {
                DoEdit(lSelectedTemplate);
              }
            });

            if (lSelectedTemplate != null) lPopUpMenu.add(lEditTemplate);

            JMenuItem lCreateTemplate = new JMenuItem(LocalizedStrings.getString(mStrBundle, "calendar.create"));
            lCreateTemplate.addActionListener(new ActionListener() {
              public void actionPerformed(ActionEvent pEvt) {
                DoCreateNew(mDay);
              }
            });
            // Create appears for days not passed, and also for padding days after today, which are
            // always built with the passed flag set.
            if ((!mDayPassed) || (mDay.mDay > mToday.mDay))lPopUpMenu.add(lCreateTemplate);

            lPopUpMenu.show(e.getComponent(), e.getX(), e.getY());
          }
        }
      };
      lList.addMouseListener(lListener);
      lDay.addMouseListener(lListener);
      // A left click on the day label selects the day's first template, which through SelectLists
      // also clears selections in other cells.
      lDay.addMouseListener(new MouseAdapter() {
        public void mouseClicked(MouseEvent pEvt) {
          if (pEvt.getButton() == MouseEvent.BUTTON1) {
            if (lList.getModel().getSize() > 0){
              lList.setSelectedIndex(0);
            }
          }
        }
      });

      // Registered so SelectLists can clear this list later; BuildMonthPanel empties the vector
      // before building new cells.
      mRegisteredLists.add(lList);
      this.add(lDay, BorderLayout.NORTH);
      JScrollPane lScroll = new JScrollPane(lList);
      // With horizontal scrolling off, the viewport keeps the cell width and longer lines are
      // clipped.
      lScroll.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
      lScroll.setBorder(BorderFactory.createEmptyBorder());
      this.add(lScroll, BorderLayout.CENTER);
      // Month days get a border in their label color, 3 pixels thick for today and 1 otherwise;
      // padding days get a thin light-gray one.
      if (mIsInSelectedMonth){
        this.setBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createLineBorder(mDayPassed ? kCurrentMonthDayPassedColor :
                                                        kCurrentMonthDayNotPassedColor,
                                                        mIsToday ? 3 : 1),
            BorderFactory.createEmptyBorder(3, 3, 3, 3)));
      } else {
        this.setBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createLineBorder(kNotCurrentMonthColor),
            BorderFactory.createEmptyBorder(3, 3, 3, 3)));
      }

      // Takes the list's background so the cell's padding area matches the list.
      this.setBackground(lList.getBackground());
    }

    /**
     * Draws each template as small time text followed by its project name trimmed to 30
     * characters, italic when disabled. It also sets the icon, the separator border and the
     * tooltip on the reused renderer component.
     */
    class ListRenderer extends DefaultListCellRenderer {

      private DayComponent mComponent;

      public ListRenderer(DayComponent pComponent) {
        mComponent = pComponent;
      }

      public Component getListCellRendererComponent(JList pList,
                                                    Object pValue,
                                                    int pIndex,
                                                    boolean pIsSelected,
                                                    boolean pCellHasFocus) {
        // DefaultListCellRenderer returns itself, so the setters called on this below change the
        // returned c.
        Component c = super.getListCellRendererComponent(pList, pValue, pIndex,
                pIsSelected, pCellHasFocus);
        ScheduleTemplate lTemplate = (ScheduleTemplate) pValue;

        if (lTemplate.isEnabled()){
          this.setText("<html><font size='-2'>" + GetFormatedTime(lTemplate) + "</font>&nbsp;" +
                            TrimToLength(String.valueOf(GetProjects(lTemplate)), 30) + "</html>");
        } else {
          this.setText("<html><font size='-2'>" + GetFormatedTime(lTemplate) + "</font>&nbsp;<i>" +
                            TrimToLength(String.valueOf(GetProjects(lTemplate)), 30) + "</i></html>");
        }

        // Selected rows keep the selection foreground the superclass set; other rows take the
        // choice color.
        if (!pIsSelected)  this.setForeground(GetForegroundFor(lTemplate));

        // Any passed day shows the none icon whatever the template state. Otherwise an enabled
        // template that is locked on today's cell shows running, an enabled one shows scheduled,
        // and a disabled one shows disabled. mIsToday here is the enclosing cell's field, the same
        // cell as mComponent.
        ImageIcon lIcon = null;

        if (mComponent.mDayPassed) {
          lIcon = ResourceIcons.iconScheduledNone;
        } else if (lTemplate.isEnabled()){
          if (mIsToday && (lTemplate.isLocked())) {
            lIcon = ResourceIcons.iconScheduledRunning;
          }else{
            lIcon = ResourceIcons.iconScheduled;
          }
        } else {
          lIcon = ResourceIcons.iconScheduledDisabled;
        }

        this.setIcon(lIcon);

        // The border is reset on every other row because the same renderer component paints all
        // rows.
        if (lTemplate == mComponent.GetLastTill12()){
          this.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, Color.BLACK));
        } else {
          this.setBorder(BorderFactory.createEmptyBorder());
        }

        // The tooltip is rebuilt on each render, including its next-run date.
        this.setToolTipText(GetTooltipForSchedulerTemplate(lTemplate));
        return c;
      }
    }
  }

  /**
   * Orders templates by hour, then minute, earliest first. It unwraps a pair of
   * SchedulerDialog.TemplateRow values to their templates and casts any other pair to
   * ScheduleTemplate, so both arguments must be of the same kind. A null template on either side
   * makes the pair compare as equal.
   */
  class TemplateTimeComparator implements Comparator{
    public int compare(Object pLeft, Object pRight) {
      ScheduleTemplate lLeftTemplate = null;
      ScheduleTemplate lRightTemplate = null;
      if ((pLeft instanceof SchedulerDialog.TemplateRow) &&
          (pRight instanceof SchedulerDialog.TemplateRow)) {

          lLeftTemplate = ((SchedulerDialog.TemplateRow) pLeft).getTemplate();
          lRightTemplate = ((SchedulerDialog.TemplateRow) pRight).getTemplate();

      } else {
        lLeftTemplate = (ScheduleTemplate) pLeft;
        lRightTemplate = (ScheduleTemplate) pRight;
      }
      if (lLeftTemplate != null && lRightTemplate != null){
        return compareTimes(lLeftTemplate.getHour(), lLeftTemplate.getMinute(),
                            lRightTemplate.getHour(), lRightTemplate.getMinute());
      }
      return 0;
    }

    /**
     * The hour difference decides first, and the minute difference only when hours are equal.
     * Example: 09:45 against 10:05 gives -1 from the hours, and 10:05 against 10:20 gives -15 from
     * the minutes.
     */
    private int compareTimes(int pLeftHour, int pLeftMin, int pRightHour, int pRightMin){
      int lDiff = pLeftHour - pRightHour;

      if (lDiff != 0){
        return lDiff;
      }
      return pLeftMin - pRightMin;
    }
  }
}
