package com.evdevel.awebrank.ui;

import static com.evdevel.util.LocalizedStrings.format;

import com.evdevel.awebrank.project.Project;
import com.evdevel.util.LicenseManager;
import com.evdevel.util.OsDetector;
import com.toedter.calendar.JCalendar;

import java.awt.Color;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.Preferences;
import java.util.regex.Pattern;

import javax.help.BadIDException;
import javax.help.HelpBroker;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;

/**
 * Builds the scheduler controls (enable box, time, frequency and the daily, weekly or monthly
 * section) and turns them into crontab timing fields. It also holds the user name and password
 * taken by LoginDialog.
 */
public class SchedulerPanel {

   //
   // Properties...
   //

   protected String statusText = null;

   // The various panels...
   //
   protected JPanel timePanel; // Time Panel
   protected JTextField hourField;
   protected JTextField minuteField;
   protected JComboBox ampmBox;
   protected JFormattedTextField startDateField;
   protected JButton selectDateButton;
   protected JButton okButton;
   protected JDialog calendarDialog;
   protected JCheckBox enableBox;

   protected JPanel frequencyPanel; // Frequency Panel
   protected JRadioButton dailyRadio;
   protected JRadioButton weeklyRadio;
   protected JRadioButton monthlyRadio;
   protected JCheckBox[] monthBoxes;
   protected JSpinner dayOfMonthSpinner;
   protected JRadioButton oneTimeRadio;

   // Daily panel components...
   protected JPanel dailyPanel;
   protected JLabel daysLabel;
   protected JRadioButton everyDayRadio;
   protected JRadioButton weekdaysRadio;
   protected JRadioButton everyNDaysRadio;
   protected JSpinner everyNDaysSpinner;
   protected JCheckBox[] weekdayBoxes;

   // Weekly panel components...
   protected JPanel weeklyPanel;
   protected JSpinner spareSpinner;

   // Monthly panel components...
   protected JPanel monthlyPanel;
   protected JPanel spareHolderPanel;
   protected JPanel spareSectionPanel;

   // The content panel, and the calendar bean...
   //
   protected JPanel contentPanel;
   protected JCalendar calendar;

   // Indicates if user confirmed or cancelled the dialog...
   //
   protected boolean confirmed = false;

   // User/password typed by user. Only valid if confirmed == true...
   //
   protected String userName = "";
   protected String password = "";

   // Useful consts...
   protected static final int FIRST_HOUR_INDEX = 0;
   protected static final int ZERO_INDEX = 0;
   protected static final String DEFAULT_EVERY = "1";
   protected static final String DEFAULT_DAY_SPEC = "1";

   private final Project project;
   private final ResourceBundle messages;
   private final Logger logger;
   private final JDialog parameterDialog;
   private final boolean licensed;
   private final JComponent hostComponent;

   private static final String USER_PREF_KEY = "SchedulerUser";

   public static final boolean DEBUG_MODE = false;

   /// Constants...
   public static final int NO_SELECTION = 0;

   public SchedulerPanel(Project project,
         ResourceBundle messages,
         Logger logger,
         JDialog parameterDialog,
         JComponent hostComponent,
         boolean licensed)
   {
      this.project = project;
      this.messages = messages;
      this.logger = logger;
      this.parameterDialog = parameterDialog;
      this.hostComponent = hostComponent;
      this.licensed = licensed;
   }

   private JPanel createTimePanel() {
      JPanel tp = new JPanel(new GridBagLayout());
      tp.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
      GridBagConstraints gc = new GridBagConstraints();

      JLabel timeLabel = new JLabel(messages.getString("scheduler.time"));
      gc.gridx = 0;
      gc.gridy = 0;
      gc.insets = new Insets(4, 4, 4, 4);
      gc.anchor = GridBagConstraints.WEST;
      tp.add(timeLabel, gc);

      hourField = new JTextField(3);
      gc.gridx = GridBagConstraints.RELATIVE;
      gc.anchor = GridBagConstraints.WEST;
      tp.add(hourField, gc);

      // at most 2 digits, at most 12
      hourField.addKeyListener(new NumberFieldKeyListener(hourField, 2, 12));

      JLabel colonLabel = new JLabel(":");
      gc.anchor = GridBagConstraints.CENTER;
      tp.add(colonLabel, gc);

      minuteField = new JTextField(3);
      gc.anchor = GridBagConstraints.WEST;
      tp.add(minuteField, gc);

      // at most 2 digits, at most 59
      minuteField.addKeyListener(new NumberFieldKeyListener(minuteField, 2, 59));

      ampmBox = new JComboBox();
      tp.add(ampmBox, gc);
      ampmBox.addItem(format(messages, "scheduler.am"));
      ampmBox.addItem(format(messages, "scheduler.pm"));

      JLabel startDateLabel = new JLabel(format(messages, "scheduler.startdate"));
      tp.add(startDateLabel, gc);
      startDateField = new JFormattedTextField(new java.util.Date());
      tp.add(startDateField, gc);

      selectDateButton = new JButton(format(messages, "scheduler.selectdate"));
      tp.add(selectDateButton, gc);

      calendar = new JCalendar(false);
      String pCalendardialogTitle = format(messages, "pref.calendardialog.title");
      calendarDialog = new JDialog(parameterDialog, pCalendardialogTitle, true);
      // The calendar popup reads from and writes back to startDateField, which buildCronEntry uses
      // only for one-time entries.
      selectDateButton.addActionListener(new CalendarPopupListener(calendar, calendarDialog, startDateField));

      return tp;
   }

   ////////////////////////////////////////////////////////////////////////////////////////
   // Description
   //
   // Adds the given section panel to the content panel.
   ////////////////////////////////////////////////////////////////////////////////////////
   protected void addToContentPanel(JPanel panel) {
      GridBagConstraints gc = new GridBagConstraints();
      gc.gridx = 1;
      // All section panels share this cell. Callers must remove the current section first, or two
      // panels overlap in the same cell.
      gc.gridy = 2; // row 2 is where the changeable panel goes
      gc.gridwidth = 1;
      gc.gridheight = 1;
      gc.weightx = 1;
      gc.weighty = 1;
      gc.fill = GridBagConstraints.HORIZONTAL;
      gc.insets = new Insets(4, 4, 4, 4);
      contentPanel.add(panel, gc);
   }

   ////////////////////////////////////////////////////////////////////////////////////////
   // Description
   //
   // Removes all section panels
   ////////////////////////////////////////////////////////////////////////////////////////
   private void removeSectionPanels() {
      contentPanel.remove(dailyPanel);
      contentPanel.remove(weeklyPanel);
      contentPanel.remove(monthlyPanel);
   }

   ////////////////////////////////////////////////////////////////////////////////////////
   // Description
   //
   // Shows/hides the named panel when the user picks the respective
   // radio button. This has the affect of "showing" the appropriate panel.
   // The panel can be null if no panel section corresponds.
   ////////////////////////////////////////////////////////////////////////////////////////
   protected void showSection(JPanel panel) {
      // Removes all three section panels before adding one, so at most one section occupies row 2
      // of the content panel.
      removeSectionPanels();

      if (panel != null) {
         addToContentPanel(panel);
      }

      contentPanel.revalidate();
      hostComponent.repaint();
      // A dialog hosting the panel directly is packed to fit the new section. Inside a
      // JTabbedPane, the tab keeps its own size.
      if (!(hostComponent instanceof JTabbedPane)) {
         parameterDialog.pack();
      }
   }

   private JPanel createFrequencyPanel() {
      JPanel fp = new JPanel(new GridBagLayout());
      fp.setBorder(new TitledBorder(format(messages, "scheduler.update")));
      GridBagConstraints gc = new GridBagConstraints();

      //
      // Daily radio
      //
      dailyRadio = new JRadioButton(format(messages, "scheduler.update.daily"));
      gc.gridx = 0;
      gc.gridy = 0;
      gc.insets = new Insets(2, 2, 2, 2);
      gc.anchor = GridBagConstraints.WEST;
      fp.add(dailyRadio, gc);

      //
      // Weekly radio
      //
      weeklyRadio = new JRadioButton(format(messages, "scheduler.update.weekly"));
      gc.gridy = GridBagConstraints.RELATIVE;
      fp.add(weeklyRadio, gc);

      //
      // Monthly radio
      //
      monthlyRadio = new JRadioButton(format(messages, "scheduler.update.monthly"));
      fp.add(monthlyRadio, gc);

      //
      // One time radio
      //
      oneTimeRadio = new JRadioButton(format(messages, "scheduler.update.onetime"));
      fp.add(oneTimeRadio, gc);

      //
      // Create and manage radio button groups
      //
      ButtonGroup bg = new ButtonGroup();
      bg.add(dailyRadio);
      bg.add(weeklyRadio);
      bg.add(monthlyRadio);
      bg.add(oneTimeRadio);

      //
      // Add listeners to frequency panel
      //
      dailyRadio.addActionListener(new PanelSwitchListener(dailyPanel));
      weeklyRadio.addActionListener(new PanelSwitchListener(weeklyPanel));
      monthlyRadio.addActionListener(new PanelSwitchListener(monthlyPanel));
      // The one-time frequency has no section panel, so showSection only removes the current one.
      oneTimeRadio.addActionListener(new PanelSwitchListener(null));

      return fp;
   }

   ////////////////////////////////////////////////////////////////////////////////////////
   // Description
   //
   // Builds the daily options panel: every day, weekdays, or every N days.
   ////////////////////////////////////////////////////////////////////////////////////////
   private JPanel createDailyPanel() {
      //
      // Build a panel for layout
      //
      JPanel dp = new JPanel(new GridBagLayout());
      dp.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
      GridBagConstraints gc = new GridBagConstraints();

      ///////////////////////////////////////////////////////////////////////
      // Create the first choice, every day...
      //
      everyDayRadio = new JRadioButton(format(messages, "scheduler.update.everyday"));
      gc.gridx = 0;
      gc.gridy = 0;
      gc.gridwidth = 1;
      gc.weightx = 1;
      gc.anchor = GridBagConstraints.WEST;
      gc.insets = new Insets(2, 2, 2, 2);
      dp.add(everyDayRadio, gc);

      //
      // Create the second choice, every weekday...
      //
      weekdaysRadio = new JRadioButton(format(messages, "scheduler.update.weekdays"));
      gc.gridy = GridBagConstraints.RELATIVE;
      dp.add(weekdaysRadio, gc);

      //
      // Create the third choice, every N days...
      //
      everyNDaysRadio = new JRadioButton(format(messages, "scheduler.update.every"));
      gc.gridy = GridBagConstraints.RELATIVE;
      dp.add(everyNDaysRadio, gc);

      // Values run from 1 to 365 days on Windows, whose task scheduler takes any interval, and
      // from 1 to 31 elsewhere, as a cron day-of-month step above 31 only hits day 1 of each
      // month. A value of 1 is written as "*" by buildCronEntry.
      SpinnerNumberModel snm = new SpinnerNumberModel(1, 1, OsDetector.isWindows() ? 365 : 31, 1);
      everyNDaysSpinner = new JSpinner(snm);
      gc.gridx = GridBagConstraints.RELATIVE;
      gc.gridy = 2;
      gc.anchor = GridBagConstraints.CENTER;
      dp.add(everyNDaysSpinner, gc);

      daysLabel = new JLabel(format(messages, "scheduler.update.days"));
      gc.gridx = GridBagConstraints.RELATIVE;
      dp.add(daysLabel, gc);

      //
      // Create a holding panel for the radio box...
      //
      JPanel bothPanel = new JPanel(new GridBagLayout());
      bothPanel.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));

      //
      // Create another holding panel for both...
      //
      JPanel temp = new JPanel(new GridBagLayout());
      temp.setBorder(new TitledBorder(format(messages, "scheduler.update.daily")));

      //
      // Add the bothPanel to temp, which is the designated holder
      // for the result of this method...
      //
      gc.gridx = 0;
      gc.gridy = 0;
      gc.gridwidth = 1;
      gc.weightx = 1;
      gc.anchor = GridBagConstraints.WEST;
      gc.insets = new Insets(4, 4, 4, 4);
      temp.add(dp, gc);
      gc.gridy = GridBagConstraints.RELATIVE;
      gc.insets = new Insets(2, 4, 4, 4);
      temp.add(bothPanel, gc);

      // Button group for radio buttons and adding listeners to set daily mode...
      ButtonGroup rbGroup = new ButtonGroup();
      rbGroup.add(everyDayRadio);
      rbGroup.add(weekdaysRadio);
      rbGroup.add(everyNDaysRadio);

      EveryDayToggleListener edToggleListener = new EveryDayToggleListener();
      everyDayRadio.addActionListener(edToggleListener);
      weekdaysRadio.addActionListener(edToggleListener);
      everyNDaysRadio.addActionListener(edToggleListener);

      // Set everyDayRadio as default daily mode...
      everyDayRadio.setSelected(true);

      return temp;
   }

   ////////////////////////////////////////////////////////////////////////////////////////
   // Weekly...
   ////////////////////////////////////////////////////////////////////////////////////////
   private JPanel createWeeklyPanel() {
      JPanel wp = new JPanel(new GridBagLayout());
      wp.setBorder(new TitledBorder(format(messages, "scheduler.update.weekly")));

      JPanel inpanel = new JPanel(new GridBagLayout());
      GridBagConstraints gc = new GridBagConstraints();
      String[] weekdays = {format(messages, "scheduler.update.weekly.sunday"),
            format(messages, "scheduler.update.weekly.monday"),
            format(messages, "scheduler.update.weekly.tuesday"),
            format(messages, "scheduler.update.weekly.wednesday"),
            format(messages, "scheduler.update.weekly.thursday"),
            format(messages, "scheduler.update.weekly.friday"),
            format(messages, "scheduler.update.weekly.saturday")};

      // Index order Sunday..Saturday (0..6) is the cron day-of-week numbering that formatSelection
      // relies on.
      weekdayBoxes = new JCheckBox[7];

      for (int i = 0; i < 7; i++) {
         weekdayBoxes[i] = new JCheckBox(weekdays[i]);
         // Sunday to Wednesday fill the first column and Thursday to Saturday fill the second.
         if (i < 4) {
            // first few will go into a pillar...
            gc.gridx = 0;
            gc.gridy = i;
         } else {
            gc.gridx = 1;
            gc.gridy = i - 4;
         }

         gc.anchor = GridBagConstraints.WEST;
         // do some padding to stop crowding...
         gc.insets = new Insets(2, 2, 2, 2);
         inpanel.add(weekdayBoxes[i], gc);
      }

      gc.gridx = 0;
      gc.gridy = 0;
      gc.gridwidth = 1;
      gc.weightx = 1;
      gc.anchor = GridBagConstraints.WEST;
      gc.insets = new Insets(0, 0, 0, 0);
      wp.add(inpanel, gc);

      return wp;
   }

   ////////////////////////////////////////////////////////////////////////////////////////
   // Monthly...
   ////////////////////////////////////////////////////////////////////////////////////////
   private JPanel createMonthlyPanel() {
      JPanel mp = new JPanel(new GridBagLayout());
      mp.setBorder(new TitledBorder(format(messages, "scheduler.update.monthly")));

      JPanel inpanel = new JPanel(new GridBagLayout());
      GridBagConstraints gc = new GridBagConstraints();

      // array of months
      String[] months = {format(messages, "scheduler.update.monthly.jan"),
            format(messages, "scheduler.update.monthly.feb"),
            format(messages, "scheduler.update.monthly.mar"),
            format(messages, "scheduler.update.monthly.apr"),
            format(messages, "scheduler.update.monthly.may"),
            format(messages, "scheduler.update.monthly.jun"),
            format(messages, "scheduler.update.monthly.jul"),
            format(messages, "scheduler.update.monthly.aug"),
            format(messages, "scheduler.update.monthly.sep"),
            format(messages, "scheduler.update.monthly.oct"),
            format(messages, "scheduler.update.monthly.nov"),
            format(messages, "scheduler.update.monthly.dec")};

      ///////////////////////////////////////////////////////////////////////
      // Day-of-month label
      //
      JLabel dayLabel = new JLabel(format(messages, "scheduler.update.day"));
      gc.gridx = 0;
      gc.gridy = 0;
      gc.anchor = GridBagConstraints.CENTER;
      gc.insets = new Insets(2, 2, 2, 2);
      inpanel.add(dayLabel, gc);

      ///////////////////////////////////////////////////////////////////////
      // Day-of-month spinner and its trailing label
      //
      gc.gridx = GridBagConstraints.RELATIVE;
      // Days 1-31 are offered for every month. The value goes into the cron day field unchanged.
      SpinnerNumberModel snm = new SpinnerNumberModel(1, 1, 31, 1);
      dayOfMonthSpinner = new JSpinner(snm);
      gc.gridx = GridBagConstraints.RELATIVE;
      inpanel.add(dayOfMonthSpinner, gc);
      JLabel ofMonthsLabel = new JLabel(format(messages, "scheduler.update.ofmonth"));
      gc.gridx = GridBagConstraints.RELATIVE;
      inpanel.add(ofMonthsLabel, gc);

      ///////////////////////////////////////////////////////////////////////
      // A list of months, grouped in 3 columns to save space
      //
      JPanel monthPanel = new JPanel(new GridBagLayout());

      // Create month boxes...
      monthBoxes = new JCheckBox[12];
      for (int i = 0; i < 12; i++) {
         monthBoxes[i] = new JCheckBox(months[i]);
         // The twelve months are laid out in three columns of four: Jan-Apr, May-Aug and Sep-Dec.
         if (i < 4) {
            // first few will go into a pillar...
            gc.gridx = 0;
            gc.gridy = i;
         } else if (i < 8) {
            // second few will go into a pillar...
            gc.gridx = 1;
            gc.gridy = i - 4;
         } else {
            // whatever is left will go into last pillar...
            gc.gridx = 2;
            gc.gridy = i - 8;
         }

         gc.anchor = GridBagConstraints.WEST;
         // do some padding to stop crowding...
         gc.insets = new Insets(2, 2, 2, 2);
         monthPanel.add(monthBoxes[i], gc);
         // by default, check all boxes...
         monthBoxes[i].setSelected(true);
      }

      gc.gridx = 3;
      gc.gridy = 0;
      gc.anchor = GridBagConstraints.CENTER;
      gc.insets = new Insets(0, 0, 0, 0);

      //-------------------------------------------------------------------
      // Add the month boxes next to the day spinner
      //
      inpanel.add(monthPanel, gc);

      // ------------------------------------------------------------------
      // Add inpanel to the monthly panel
      //
      gc.gridx = 0;
      gc.gridy = 0;
      gc.gridwidth = 1;
      gc.weightx = 1;
      gc.anchor = GridBagConstraints.WEST;
      mp.add(inpanel, gc);

      return mp;
   }

   ////////////////////////////////////////////////////////////////////////////////////////
   // Content panel for the whole dialog
   ////////////////////////////////////////////////////////////////////////////////////////
   protected void buildContent() {
      contentPanel = new JPanel(new GridBagLayout());
      contentPanel.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
      GridBagConstraints gc = new GridBagConstraints();

      // Without a professional license, only the two notice labels are added and the method
      // returns. All the scheduler fields stay null, so the methods that use them must not be
      // called.
      if (!LicenseManager.isProfessional()) {
         JLabel label = new JLabel(format(messages, "feature.notavail.text1"));
         gc.gridx = 0;
         gc.gridy = 0;
         gc.gridwidth = 1;
         gc.weightx = 1;
         gc.anchor = GridBagConstraints.WEST;
         contentPanel.add(label, gc);

         JLabel labelclick = new JLabel(format(messages, "feature.notavail.text2"));
         gc.gridy = 1;
         gc.gridwidth = 1;
         gc.weightx = 1;
         gc.anchor = GridBagConstraints.WEST;
         contentPanel.add(labelclick, gc);

         return;
      }

      //
      // Always set up all section panels...
      // They are added to the content panel dynamically as required.
      //
      dailyPanel = createDailyPanel();
      monthlyPanel = createMonthlyPanel();
      weeklyPanel = createWeeklyPanel();

      // Add check box to put scheduler into "active"/"inactive" mode...
      //
      enableBox = new JCheckBox("" + messages.getString("scheduler.enable"));
      gc.gridx = 0;
      gc.gridy = 0;
      gc.gridwidth = 2;
      gc.weightx = 1;
      gc.anchor = GridBagConstraints.WEST;
      gc.fill = GridBagConstraints.HORIZONTAL;
      gc.insets = new Insets(4, 4, 4, 4);
      contentPanel.add(enableBox, gc);

      // Add action listener to enable/disable the panels.
      //
      enableBox.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent e) {
            updateEnabledState();
         }
      });

      gc.gridy = GridBagConstraints.RELATIVE;
      gc.insets = new Insets(0, 0, 0, 0);
      timePanel = createTimePanel();
      contentPanel.add(timePanel, gc);

      //
      // Create the frequency panel
      //
      gc.weightx = 0;
      gc.weighty = 1;
      gc.gridwidth = 1;
      gc.gridheight = 1;
      frequencyPanel = createFrequencyPanel();
      contentPanel.add(frequencyPanel, gc);
   }

   /////////////////////////////////////////////////////////////////////////////////////
   // Description
   //
   // Puts the controls into their default state: 12 a.m., daily.
   //
   /////////////////////////////////////////////////////////////////////////////////////
   protected void resetToDefaults() {
      // Requires buildContent to have taken the professional path. Otherwise enableBox and the
      // section panels are null.
      updateEnabledState();

      // override defaults for some times
      minuteField.setText("0");
      hourField.setText("12"); // 12 a.m.

      // By default, set daily...
      dailyRadio.setSelected(true);
      // The daily panel is added without removing the others first. This relies on no section
      // having been added yet.
      addToContentPanel(dailyPanel);
   }

   ////////////////////////////////////////////////////////////////////////////////////////
   // Description
   //
   // Sets the time of day fields, based on a 24-hour value, given as a parameter (0-23)...
   ////////////////////////////////////////////////////////////////////////////////////////
   protected void setTimeOfDay(int hour) {
      // The inverse of convertHour for 0-23. For example, 0 gives 12 am, 12 gives 12 pm, and 13
      // gives 1 pm. Index 0 of ampmBox is am and index 1 is pm, matching the order the items were
      // added.
      if (hour == 0) {
         ampmBox.setSelectedIndex(0); // am

         hourField.setText(Integer.toString(12));
         return;
      }

      if (hour < 12) {
         ampmBox.setSelectedIndex(0); // am

         hourField.setText(Integer.toString(hour));
         return;
      }

      if (hour == 12) {
         ampmBox.setSelectedIndex(1); // pm

         hourField.setText(Integer.toString(hour));
         return;
      }

      if (hour > 12) {
         ampmBox.setSelectedIndex(1); // pm

         hourField.setText(Integer.toString(hour - 12));
         return;
      }
   }

   ////////////////////////////////////////////////////////////////////////////////////////
   // Description
   //
   // Converts 1-12 to 0-23 depending on whether am is selected.
   // eg: 1 and amSelected returns 1
   // eg: 1 and !amSelected returns 13
   ////////////////////////////////////////////////////////////////////////////////////////
   protected int convertHour(int hour, boolean amSelected) {
      // Maps the 12-hour field back to 0-23. For example, 12 am gives 0, 1 am gives 1, 12 pm gives
      // 12, and 1 pm gives 13.
      if (amSelected) {
         if (hour == 12) {
            // 12am is really 00/midnight...
            return 0;
         }

         return hour;
      } else {
         if (hour != 12) {
            return hour + 12;
         }

         return hour;
      }
   }

   ////////////////////////////////////////////////////////////////////////////////////////
   // Description
   //
   // Get the radio button selected by the user. Note since this is a radio button group,
   // the daily mode selected will be only one mode: 0 every day, 1 weekdays,
   // 2 every N days.
   ////////////////////////////////////////////////////////////////////////////////////////
   protected int getDailyMode() {
      // The daily radios share one ButtonGroup and everyDayRadio is selected at creation, so the
      // final else only means everyNDaysRadio.
      if (everyDayRadio.isSelected()) {
         return 0;
      } else if (weekdaysRadio.isSelected()) {
         return 1;
      } else {
         return 2;
      }
   }

   ////////////////////////////////////////////////////////////////////////////////////////
   // Description
   //
   // Sets the daily mode for the panel.
   ////////////////////////////////////////////////////////////////////////////////////////
   protected void setDailyMode(int mode) {
      switch (mode) {
         case 0:
            everyDayRadio.setSelected(true);
            break;
         case 1:
            weekdaysRadio.setSelected(true);
            break;
         // Any value other than 0 or 1 selects every-N-days, matching the fallback in
         // getDailyMode.
         default:
            everyNDaysRadio.setSelected(true);
            break;
      }
   }

   ////////////////////////////////////////////////////////////////////////////////////////
   // Description
   //
   // Return the currently checked items as a array of integers, against the list of
   // items in the given element. For example, return an array of the items currently
   // checked in the list of months {0, 1, 2,...
   ////////////////////////////////////////////////////////////////////////////////////////
   protected int[] getSelectedIndices(JCheckBox[] boxes) {
      // Uses two passes: the first sizes the result array and the second fills it. The result is
      // in ascending box order and is empty when nothing is checked.
      int numBoxes = boxes.length;
      int numSelected = 0;

      // find out how many of the boxes selected.
      for (int i = 0; i < numBoxes; i++) {
         if (boxes[i].isSelected()) {
            numSelected++;
         }
      }

      int[] selectedIndices = new int[numSelected];
      int pos = 0;

      // create an array of the selected indices.
      for (int i = 0; i < numBoxes; i++) {
         if (boxes[i].isSelected()) {
            selectedIndices[pos++] = i;
         }
      }

      return selectedIndices;
   }

   ////////////////////////////////////////////////////////////////////////////////////////
   // Description
   //
   // Given a list of items, and a list of indexes of items into the list, check
   // the appropriate items.
   ////////////////////////////////////////////////////////////////////////////////////////
   protected void setSelectedIndices(JCheckBox[] boxes, int[] indices) {
      // Every box is unchecked first, so boxes that are not listed end up cleared. Each index must
      // be within 0..boxes.length-1.
      int numBoxes = boxes.length;

      // iterate through boxes, set to false in case it needs to be reset...
      for (int i = 0; i < numBoxes; i++) {
         boxes[i].setSelected(false);
      }

      int numIndices = indices.length;

      // iterate through selected index list, set true as appropriate...
      for (int i = 0; i < numIndices; i++) {
         boxes[indices[i]].setSelected(true);
      }
   }

   ////////////////////////////////////////////////////////////////////////////////////////
   // Description
   //
   // Given a list of items in a panel, check them all...
   ////////////////////////////////////////////////////////////////////////////////////////
   protected void selectAll(JCheckBox[] boxes) {
      for (int i = 0; i < boxes.length; i++) {
         boxes[i].setSelected(true);
      }
   }

   ////////////////////////////////////////////////////////////////////////////////////////
   // Description
   //
   // Given a list of items, format a string that describes which items are selected
   // by the user... For example, a weekdays list may return "1,2,3,4,5" for mon, tue,
   // wed, thu and fri....
   ////////////////////////////////////////////////////////////////////////////////////////
   protected String formatSelection(JCheckBox[] boxes) {
      // Boxes are mapped to cron numbers by array size: 7 boxes are weekdays, numbered from 0
      // (Sunday = 0). Any other size is numbered from 1. For example, weekday boxes Mon-Fri give
      // "1,2,3,4,5", and month boxes Jan and Mar give "1,3".
      String result = new String();
      int boxLength = boxes.length;

      int[] selectedBoxes = getSelectedIndices(boxes);
      int numSelected = selectedBoxes.length;

      // check if all items selected...
      if (numSelected == boxLength) {
         return "*"; // all selected
      }

      if (numSelected == 0) {
         return ""; // no selection
      }

      // otherwise there were some selected...
      //
      // build a list of them, based on the size of the box array...
      //
      // first one with no comma
      if (boxLength == 7) {
         // days of week from 0
         result = Integer.toString(selectedBoxes[0]);
      } else {
         // from 1
         result = Integer.toString(selectedBoxes[0] + 1);
      }

      // those following have commas
      for (int i = 1; i < selectedBoxes.length; i++) {
         if (boxLength == 7) {
            result += "," + Integer.toString(selectedBoxes[i]);
         } else {
            result += "," + Integer.toString(selectedBoxes[i] + 1);
         }
      }

      return result;
   }

   ////////////////////////////////////////////////////////////////////////////////////////
   // Description
   //
   // Given a string describing comma separated numbers, count the number of numbers in
   // the string. countTokens("1,2,3") returns 3, for example.
   ////////////////////////////////////////////////////////////////////////////////////////
   protected int countTokens(String selectionString) {
      // Counts comma-separated tokens. Empty tokens are skipped by StringTokenizer, so "1,,2"
      // counts 2. The input must contain at least one token, or nextToken throws.
      int numTokens = 0;

      StringTokenizer st = new StringTokenizer(selectionString, ",");

      // count the number elements...
      do {
         String token = st.nextToken();
         numTokens++;
      } while (st.hasMoreTokens());

      return numTokens;
   }

   ////////////////////////////////////////////////////////////////////////////////////////
   // Description
   //
   // Given a list of comma separated numbers, check each item in the list that is
   // indicated by the comma separated number list. For example,
   // selectFromString(weekdayBoxes, "1,2,3,4,5") selects all checkboxes
   // except Sunday and Saturday...
   ////////////////////////////////////////////////////////////////////////////////////////
   protected void selectFromString(JCheckBox[] boxes, String selectionString) {
      // The reverse of formatSelection. It uses the same rule where 7 boxes are 0-based and any
      // other size is 1-based. For example, "1,3" on the month boxes checks Jan and Mar.
      int[] selectedBoxes;
      int boxLength = boxes.length;

      // Quick check for all selection...
      if (selectionString.compareTo("*") == 0) {
         selectAll(boxes);
         return;
      }

      // Count tokens...
      int numSelected = countTokens(selectionString);
      selectedBoxes = new int[numSelected];
      int pos = 0;

      //
      // Fill selectedBoxes with what's in the string...
      //
      StringTokenizer st = new StringTokenizer(selectionString, ",");

      do {
         String token = st.nextToken();
         // store the selected box... days of week start at 0, others at 1...
         if (boxLength == 7) {
            // An out-of-range number (for example 7 for weekdays, or 13 for months) makes
            // setSelectedIndices throw ArrayIndexOutOfBoundsException.
            selectedBoxes[pos] = Integer.parseInt(token);
         } else {
            selectedBoxes[pos] = Integer.parseInt(token) - 1;
         }

         pos++;
      } while (st.hasMoreTokens());

      //
      // Select boxes indicated by our int array
      //
      setSelectedIndices(boxes, selectedBoxes);
   }

   ////////////////////////////////////////////////////////////////////////////////////////
   // Description
   //
   // Runs the given command and copies its output lines to pw, except the lines that
   // run awr.jar with the given option for this project; from those the minute and
   // hour are loaded into the time fields.
   ////////////////////////////////////////////////////////////////////////////////////////
   protected void runAndParseCron(String command[], PrintWriter pw, boolean doNotEchoOldValues, String lineStartMarker) {
      // Runs the given command and reads its output. When the command can't be started, or
      // doNotEchoOldValues is set, the method returns before the try block, so pw is not closed
      // there and nothing is copied to it.
      Process cron = null;
      try {
         cron = Runtime.getRuntime().exec(command);
      } catch (IOException e) {
         StringBuffer bufferedCommand = new StringBuffer();
         for (int i = 0; i < command.length; i++) {
            bufferedCommand.append(command[i] + " ");
         }

         logger.log(Level.SEVERE,
               format(messages, "scheduler.cron.error") + " " + bufferedCommand.toString(),
               e);
         return;
      }

      // If we have been directed to remove the old values, ignore the
      // result of the command...
      if (doNotEchoOldValues) {
         return;
      }

      BufferedReader reader = new BufferedReader(new InputStreamReader(cron.getInputStream()));
      try {
         String line;

         while ((line = reader.readLine()) != null) {
            // Lines for this project are not copied
            if (line.matches(".*awr[.]jar\"\\s+-" + lineStartMarker + ".*" + Pattern.quote(project.GetName()))) {
               // Cron lines start with "minute hour". The first token goes to the minute field,
               // and the second is a 0-23 hour that is split into 12-hour text plus am/pm.
               StringTokenizer t = new StringTokenizer(line, " ");

               // Transfer the minute/hour fields...
               minuteField.setText(t.nextToken());
               // A line that matches but has a non-numeric hour field throws
               // NumberFormatException, which is not caught here.
               int temp = Integer.parseInt(t.nextToken());
               setTimeOfDay(temp);
            } else {
               pw.println(line);
            }
         }

         // Runs after the fields are loaded, so the enabled state reflects the enable box again.
         updateEnabledState();
      } catch (IOException e) {
         logger.log(Level.SEVERE,
               format(messages, "scheduler.file.error") + " " + "cron.txt",
               e);
         return;
      } finally {
         // pw is closed on both the success path and the read-error path, so callers must not
         // write to it afterwards.
         if (pw != null) {
            pw.close();
         }
      }
   }

   ////////////////////////////////////////////////////////////////////////////////////////
   // Description
   //
   // Create the timing info for a crontab file entry, i.e.
   // "minute hour DayOfMonth Month DayOfWeek", where frequency is 0 daily, 1 weekly,
   // 2 monthly or 3 one time...
   ////////////////////////////////////////////////////////////////////////////////////////
   protected String buildCronEntry(String minute, String hour, int frequency) {
      String result = new String();

      // Add minute...
      result = minute + " ";

      // Add hour...
      result = result + hour + " ";

      // Now add the proper frequency...
      //
      switch (frequency) {
         // The frequency codes here match the values returned by getSelectedFrequency.
         case 0: // daily
            switch (getDailyMode()) {
               case 0:
                  // every day...
                  result = result + "* * *";
                  break;

               case 1:
                  // weekdays...
                  result = result + "* * 1,2,3,4,5";
                  break;

               case 2:
                  Integer nDays = (Integer) everyNDaysSpinner.getValue();

                  // if not one, the day field gets a step, eg, */2 will be
                  // appended if nDays == 2...
                  if (nDays.intValue() != 1) {
                     result = result + "*/" + nDays;
                  } else {
                     result = result + "*";
                  }

                  // and tack on the rest of the daily parameters...
                  result = result + " * *";
                  break;
            }

            break;

         case 1: // weekly
            // day of month and month
            result = result + "* * ";

            // If no weekday is checked, formatSelection returns "", so "*" is used for the last
            // field.
            String weekdays = formatSelection(weekdayBoxes);
            result = result + (weekdays.length() == 0 ? "*" : weekdays);
            break;

         case 2: // monthly
            // day of month
            Integer day = (Integer) dayOfMonthSpinner.getValue();
            result = result + day;

            // All months checked gives "*". The months are written 1-based, for example "1,6" for
            // Jan and Jun.
            result = result + " " + formatSelection(monthBoxes);

            // days of week
            result = result + " *";
            break;

         case 3: // one time
            java.util.Date startDate = null;
            try {
               // Parses with the same default DateFormat that CalendarOkListener uses to write the
               // field, so a date picked from the calendar round-trips. If parsing fails,
               // the field's last committed value is used instead.
               startDate = DateFormat.getDateInstance().parse(startDateField.getText());
            } catch (ParseException pe) {
               logger.log(Level.WARNING,
                     format(messages, "scheduler.date.parse.error"));
               startDate = (java.util.Date) startDateField.getValue();
            }

            GregorianCalendar gc = new GregorianCalendar();
            gc.setTime(startDate);

            result = result + Integer.toString(gc.get(Calendar.DAY_OF_MONTH)) + " ";
            // Calendar.MONTH counts from 0, and cron months count from 1, hence the +1. For
            // example, a March 15 start gives "15 3 *".
            result = result + Integer.toString(gc.get(Calendar.MONTH) + 1) + " ";

            // Add this for every day of week
            result = result + "*";
            break;

         default:
            break;
      }

      return result;
   }

   ////////////////////////////////////////////////////////////////////////////////////////
   // Description
   //
   // Enables or disables the given panel, its sub-panels and all their components,
   // greying out titled borders when disabled...
   ////////////////////////////////////////////////////////////////////////////////////////
   protected void setPanelEnabled(JPanel topPanel, boolean enabled) {
      // get children of panel...
      Component[] kids = topPanel.getComponents();
      // A titled border's text does not follow setEnabled, so its colour is switched by hand here.
      Border border = topPanel.getBorder();

      // use black border title if enabled, otherwise a distinctly greyed out title
      Color textColor = null;
      if (enabled) {
         textColor = Color.BLACK;
      } else {
         textColor = Color.GRAY;
      }

      if (TitledBorder.class.isInstance(border)) {
         ((TitledBorder) border).setTitleColor(textColor);
      }

      topPanel.repaint();

      for (int i = 0; i < kids.length; i++) {
         Component obj = kids[i];
         // if the kid is a panel, disable it too, and
         // recurse down to make sure all components on all
         // panels are disabled...
         if (JPanel.class.isInstance(obj)) {
            setPanelEnabled((JPanel) kids[i], enabled);
         }

         // enable or disable the component itself
         kids[i].setEnabled(enabled);
      }

      //
      // If enabling the daily panel, the N-days controls follow their radio button...
      //
      if (topPanel == dailyPanel && enabled) {
         boolean b = everyNDaysRadio.isSelected();
         daysLabel.setEnabled(b);
         everyNDaysSpinner.setEnabled(b);
      }
   }

   protected void updateEnabledState() {
      // All five panels follow the single enable checkbox, including sections that are not
      // currently shown.
      boolean enabled = enableBox.isSelected();

      // Update each of the panels
      setPanelEnabled(dailyPanel, enabled);
      setPanelEnabled(weeklyPanel, enabled);
      setPanelEnabled(monthlyPanel, enabled);
      setPanelEnabled(timePanel, enabled);
      setPanelEnabled(frequencyPanel, enabled);
   }

   ////////////////////////////////////////////////////////////////////////////////////////
   // Description
   //
   // Returns the currently selected frequency state of the dialog:
   // 0 daily, 1 weekly, 2 monthly, 3 one time, -1 none
   ////////////////////////////////////////////////////////////////////////////////////////
   protected int getSelectedFrequency() {
      // Returns -1 only while none of the four frequency radios is selected.
      if (dailyRadio.isSelected()) {
         return 0;
      }

      if (weeklyRadio.isSelected()) {
         return 1;
      }

      if (monthlyRadio.isSelected()) {
         return 2;
      }

      if (oneTimeRadio.isSelected()) {
         return 3;
      }

      return -1;
   }

   /////////////////////////////////////////////////////////////////////////////////////
   // Class: PanelSwitchListener
   //
   // Description
   //
   // Private listener to handle choosing of a day panel to display.
   // Responds to clicks on "update daily, monthly or weekly" buttons.
   /////////////////////////////////////////////////////////////////////////////////////
   class PanelSwitchListener implements ActionListener {
      JPanel panel;

      PanelSwitchListener(JPanel panel) {
         this.panel = panel;
      }

      public void actionPerformed(ActionEvent e) {
         showSection(panel);
      }
   };

   /////////////////////////////////////////////////////////////////////////////////////
   // Class: CalendarPopupListener
   //
   // Description
   //
   // Private listener to handle opening of the calendar popup window
   // for selecting the start date for scheduler ONETIME builds
   /////////////////////////////////////////////////////////////////////////////////////
   class CalendarPopupListener implements ActionListener {
      JCalendar calendar;
      JDialog dialog;
      JFormattedTextField dateField;

      CalendarPopupListener(JCalendar calendar, JDialog dialog, JFormattedTextField dateField) {
         this.calendar = calendar;
         this.dialog = dialog;
         this.dateField = dateField;
      }

      public void actionPerformed(ActionEvent e) {
         // The same calendarDialog is reused on every click. Its content pane is rebuilt each
         // time, and OK or Cancel only hide it.
         dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

         java.util.Date date = null;
         try {
            // If the field text doesn't parse, date stays null and is still passed to setTime
            // below.
            date = DateFormat.getDateInstance().parse(dateField.getText());
         } catch (ParseException pe) {
            logger.log(Level.WARNING,
                  format(messages, "scheduler.date.parse.error"));
         }

         // Set calendar field to current text field.
         Calendar c = Calendar.getInstance();
         c.setTime(date);
         calendar.setCalendar(c);

         // Set contents of calendar dialog
         JPanel content = new JPanel(new GridBagLayout());
         UserInterface.getPaddingInsets();
         dialog.setContentPane(content);

         GridBagConstraints gc = new GridBagConstraints();

         JPanel buttonPanel = new JPanel(new GridLayout(1, 2, 8, 8));

         // Create ok button, and put stuff in holding panel...
         //
         JButton ok = new JButton(messages.getString("pref.dialog.ok"));
         ok.addActionListener(new CalendarOkListener(calendar, dialog, dateField));
         buttonPanel.add(ok);

         // Create cancel button, and add to holding panel...
         //
         JButton cancel = new JButton(messages.getString("pref.dialog.cancel"));
         cancel.addActionListener(new CalendarCancelListener(dialog));
         buttonPanel.add(cancel);

         // Place the ok/cancel buttons right under the calendar via its own panel
         gc.gridx = 1;
         gc.gridy = 1;
         gc.weightx = 0;
         gc.anchor = GridBagConstraints.CENTER;
         gc.insets = new Insets(10, 10, 10, 10);
         content.add(buttonPanel, gc);

         // lay calendar component into content panel
         gc.gridx = 0;
         gc.gridy = 0;
         gc.gridwidth = 2;
         gc.weightx = 1;
         gc.weighty = 1;
         gc.fill = GridBagConstraints.CENTER;
         content.add(calendar, gc);

         // display the dialog
         dialog.pack();
         dialog.setLocationRelativeTo(parameterDialog);
         dialog.show();
      }
   };

   class EveryDayToggleListener implements ActionListener {
      public void actionPerformed(ActionEvent e) {
         // All three daily radios share this listener. The N-days spinner and its label are
         // enabled only when the every-N-days radio fires.
         boolean lstate = ((JRadioButton) e.getSource() == everyNDaysRadio);
         daysLabel.setEnabled(lstate);
         everyNDaysSpinner.setEnabled(lstate);
      }
   };

   class CalendarOkListener implements ActionListener {
      JCalendar calendar;
      JDialog dialog;
      JFormattedTextField dateField;

      CalendarOkListener(JCalendar calendar, JDialog dialog, JFormattedTextField dateField) {
         this.calendar = calendar;
         this.dialog = dialog;
         this.dateField = dateField;
      }

      public void actionPerformed(ActionEvent e) {
         // Show selected calendar date in text field...
         java.util.Date pickedDate = calendar.getCalendar().getTime();

         // Writes the date with the default DateFormat, which is the format that buildCronEntry
         // and this listener's parse expect.
         dateField.setText(DateFormat.getDateInstance().format(pickedDate));

         //
         // Hide the dialog again, ready for next use...
         //
         dialog.setVisible(false);
      }
   };

   class CalendarCancelListener implements ActionListener {
      JDialog dialog;

      CalendarCancelListener(JDialog dialog) {
         this.dialog = dialog;
      }


      public void actionPerformed(ActionEvent e) {
         //
         // Hide the dialog again, ready for next use...
         //
         dialog.setVisible(false);
      }
   };

   /////////////////////////////////////////////////////////////////////////////////////
   // Class: NumberFieldKeyListener
   //
   // Description
   //
   // Private listener to check correctness of user input: strips extraneous leading
   // zeros; prevents greater-than-max entry; prevents entry of non-number characters
   // and of more than the allowed digits unless a selection is replaced; allows
   // erasing with BACKSPACE and DELETE.
   /////////////////////////////////////////////////////////////////////////////////////
   class NumberFieldKeyListener implements KeyListener {
      int maxLength;
      int maxValue;
      String previousText;
      JTextField field;

      NumberFieldKeyListener(JTextField field, int length, int max) {
         this.field = field;
         maxLength = length;
         maxValue = max;
      }

      /**
       * Stores the text before each key is applied, so keyReleased can restore it when the result
       * is over maxValue.
       */
      public void keyPressed(KeyEvent e) {
         // record known good entry in case it needs to be restored.
         previousText = field.getText();
      }

      public void keyReleased(KeyEvent e) {
         // Removes leading zeros one at a time while the text starts with "00". For example, "005"
         // becomes "05".
         while (field.getText().startsWith("00") && field.getText().length() > 1) {
            field.setText(field.getText().substring(1));
         }

         // Restores the previous text when the new number is too large. For example, with maxValue
         // 12, typing "3" after "1" gives 13, which is reverted to "1". Non-digit text reaching
         // this point would make parseInt throw.
         if (field.getText().length() > 0 && Integer.parseInt(field.getText()) > maxValue) {
            field.setText(previousText);
         }

         previousText = field.getText();
         // Re-enables editing after keyTyped turned it off to swallow a rejected character.
         field.setEditable(true);
      }

      public void keyTyped(KeyEvent e) {
         char c = e.getKeyChar();

         // Reject non-numbers
         if (!Character.isDigit(c)) {
            // allow backspace/clear
            if (c != KeyEvent.VK_BACK_SPACE && c != KeyEvent.VK_DELETE) {
               field.setText(previousText);
               // Making the field non-editable stops the rejected character from being inserted.
               // keyReleased turns editing back on.
               field.setEditable(false);
               return;
            }
         }

         // Reject digits beyond maxLength, unless selection
         // is being replaced.
         if (field.getText().length() >= maxLength && c != KeyEvent.VK_BACK_SPACE) {
            // When the field is full, a digit is accepted only if it replaces selected text. For
            // example, with maxLength 2, a third digit is refused unless part of the field is
            // selected.
            if (field.getSelectedText() == null) {
               field.setText(previousText);
               field.setEditable(false);
               return;
            }
         }
      }
   };

   /////////////////////////////////////////////////////////////////////////////////////
   // Class: LoginDialog
   //
   // Description
   //
   // Dialog asking for the user name and password used by the scheduler
   /////////////////////////////////////////////////////////////////////////////////////
   class LoginDialog {

      private JTextField userField;
      private JPasswordField passwordField;
      private JPasswordField confirmPasswordField;

      /**
       * Shows a modal dialog for the scheduler user name and password. The user name is pre-filled
       * from the preferences node for this project.
       */
      public void showLoginDialog(JDialog parent, String helpId, HelpBroker helpBroker) {
         String title = format(messages, "scheduler.login.title");
         JDialog loginDialog = new JDialog(parent, title, true);

         JPanel content = new JPanel(new GridBagLayout());

         Insets pad = UserInterface.getPaddingInsets();
         content.setBorder(BorderFactory.createEmptyBorder(pad.top, pad.left, pad.bottom, pad.right));
         loginDialog.setContentPane(content);

         GridBagConstraints gc = new GridBagConstraints();

         // Panel holding the login fields...
         JPanel loginPanel = new JPanel();
         gc.gridx = 0;
         gc.gridy = 0;
         gc.gridwidth = 2;
         gc.weightx = 1;
         gc.weighty = 1;
         gc.insets = new Insets(4, 4, 4, 4);
         gc.fill = GridBagConstraints.BOTH;
         content.add(loginPanel, gc);

         JButton helpButton = new JButton(format(messages, "button.help"));

         try {
            helpBroker.setCurrentID(helpId);
            helpBroker.enableHelpOnButton(helpButton, helpId, helpBroker.getHelpSet());
         } catch (BadIDException e) {
            logger.log(Level.SEVERE,
                  format(messages, "help.itemnotfound"),
                  e);
         }

         gc.gridx = 0;
         gc.gridy = 1;
         gc.gridwidth = 1;
         gc.weightx = 1;
         gc.weighty = 0;
         gc.fill = GridBagConstraints.NONE;
         gc.anchor = GridBagConstraints.WEST;
         content.add(helpButton, gc);

         JPanel buttonPanel = new JPanel(new GridLayout(1, 2, 8, 8));

         // Add buttons to holding panel...
         addLoginButtons(loginDialog, buttonPanel);

         // Add holding panel to content panel.
         gc.gridx = 1;
         gc.gridy = 1;
         gc.weightx = 0;
         content.add(buttonPanel, gc);
         loginPanel.setLayout(new GridBagLayout());
         loginPanel.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));

         GridBagConstraints atlistPanelgbc = new GridBagConstraints();

         // Allocate a temp. component to work in
         JPanel temp = new JPanel(new GridBagLayout());
         GridBagConstraints atlistTemp = new GridBagConstraints();

         ///////////////////////////////////////////////////////////////////////
         // Top label
         //
         JLabel topLabel = new JLabel(messages.getString("scheduler.auth.label1"));
         atlistTemp.gridx = 0;
         atlistTemp.gridy = 0;
         atlistTemp.gridwidth = 2;
         atlistTemp.insets = new Insets(4, 4, 2, 4);
         atlistTemp.anchor = GridBagConstraints.WEST;
         loginPanel.add(topLabel, atlistTemp);

         ///////////////////////////////////////////////////////////////////////
         // Second label
         //
         JLabel secondLabel = new JLabel(messages.getString("scheduler.auth.label2"));
         atlistTemp.gridx = 0;
         atlistTemp.gridy = 1;
         atlistTemp.gridwidth = 2;
         atlistTemp.insets = new Insets(2, 4, 8, 4);
         atlistTemp.anchor = GridBagConstraints.WEST;
         loginPanel.add(secondLabel, atlistTemp);

         ///////////////////////////////////////////////////////////////////////
         // Username
         //
         JLabel userLabel = new JLabel(messages.getString("pref.tab.proxy.user"));
         atlistTemp.gridx = 0;
         atlistTemp.gridy = 2;
         atlistTemp.gridwidth = 1;
         atlistTemp.insets = new Insets(4, 4, 4, 4);
         atlistTemp.anchor = GridBagConstraints.EAST;
         loginPanel.add(userLabel, atlistTemp);
         userField = new JTextField(10);
         atlistTemp.gridx = GridBagConstraints.RELATIVE;
         atlistTemp.anchor = GridBagConstraints.WEST;
         atlistTemp.fill = GridBagConstraints.HORIZONTAL;
         loginPanel.add(userField, atlistTemp);

         ///////////////////////////////////////////////////////////////////////
         // Password
         //
         JLabel passLabel = new JLabel(messages.getString("pref.tab.proxy.pass"));
         atlistTemp.gridx = 0;
         atlistTemp.gridy = GridBagConstraints.RELATIVE;
         atlistTemp.anchor = GridBagConstraints.EAST;
         atlistTemp.fill = GridBagConstraints.NONE;
         loginPanel.add(passLabel, atlistTemp);
         passwordField = new JPasswordField(9);
         atlistTemp.gridx = GridBagConstraints.RELATIVE;
         atlistTemp.gridy = 3;
         atlistTemp.anchor = GridBagConstraints.WEST;
         atlistTemp.fill = GridBagConstraints.HORIZONTAL;
         loginPanel.add(passwordField, atlistTemp);

         ///////////////////////////////////////////////////////////////////////
         // Confirm password
         //
         JLabel confirmPassLabel = new JLabel(messages.getString("pref.tab.proxy.confpass"));
         atlistTemp.gridx = 0;
         atlistTemp.gridy = GridBagConstraints.RELATIVE;
         atlistTemp.anchor = GridBagConstraints.EAST;
         atlistTemp.fill = GridBagConstraints.NONE;
         loginPanel.add(confirmPassLabel, atlistTemp);
         confirmPasswordField = new JPasswordField(9);
         atlistTemp.gridx = GridBagConstraints.RELATIVE;
         atlistTemp.gridy = 4;
         atlistTemp.anchor = GridBagConstraints.WEST;
         atlistTemp.fill = GridBagConstraints.HORIZONTAL;
         loginPanel.add(confirmPasswordField, atlistTemp);

         loginDialog.setContentPane(content);

         Preferences prefs = Preferences.userNodeForPackage(Project.class)
               .node(project.GetName());
         userField.setText(prefs.get(USER_PREF_KEY, ""));

         LoginOkListener loginOkListener = new LoginOkListener(loginDialog);

         // Pressing Enter in any of the three fields runs the same check as the confirm button.
         userField.addActionListener(loginOkListener);
         passwordField.addActionListener(loginOkListener);
         confirmPasswordField.addActionListener(loginOkListener);

         loginDialog.pack();
         loginDialog.setLocationRelativeTo(parent);
         loginDialog.show();
      }

      private void addLoginButtons(JDialog loginDialog, JPanel panel) {
         // Create ok button add to holding panel...
         JButton ok = new JButton(format(messages, "person.confirm"));
         ok.addActionListener(new LoginOkListener(loginDialog));
         panel.add(ok);

         // Create cancel button, and add to holding panel...
         JButton cancel = new JButton(format(messages, "person.cancel"));
         cancel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
               // Cancel clears confirmed and leaves userName and password unchanged.
               confirmed = false;
               loginDialog.setVisible(false);
            }
         });
         panel.add(cancel);
      }

      class LoginOkListener implements ActionListener {
         private JDialog loginDialog;

         LoginOkListener(JDialog loginDialog) {
            this.loginDialog = loginDialog;
         }

         public void actionPerformed(ActionEvent evt) {
            String login = userField.getText();
            String password = new String(passwordField.getPassword());
            String confirmPassword = new String(confirmPasswordField.getPassword());

            // The user name and password must both be non-empty before they are compared with the
            // confirmation.
            if (login.length() == 0 || password.length() == 0) {
               JOptionPane.showMessageDialog(
                     null,
                     format(messages, "scheduler.parameters.warning.text"),
                     format(messages, "scheduler.parameters.error.title"),
                     JOptionPane.WARNING_MESSAGE);
               return;
            }

            if (password.compareTo(confirmPassword) != 0) {
               JOptionPane.showMessageDialog(
                     null,
                     format(messages, "scheduler.parameters.error.pass.text"),
                     format(messages, "scheduler.parameters.error.title"),
                     JOptionPane.WARNING_MESSAGE);
               return;
            }

            Preferences prefs = Preferences.userNodeForPackage(Project.class)
                  .node(project.GetName());
            // Only the user name is saved to the preferences, under the project's node. The
            // password is kept only in this object.
            prefs.put(USER_PREF_KEY, userField.getText());

            // Both the login dialog and the parameter dialog are closed. userName and password are
            // set only on this path, which is why they are valid only when confirmed is true.
            confirmed = true;
            loginDialog.setVisible(false);
            parameterDialog.setVisible(false);

            userName = login;
            SchedulerPanel.this.password = password;
         }
      }
   }
}
