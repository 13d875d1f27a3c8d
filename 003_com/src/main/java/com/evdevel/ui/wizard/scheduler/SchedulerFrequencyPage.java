/*
 * Builds the scheduler wizard page where the user picks a start date, a start time and a frequency
 * (daily, weekly, monthly or one time), and writes those choices back into the wizard's
 * ScheduleTemplate. getPanel builds the widgets in order: date panel, time panel, then the
 * frequency panel. The frequency panel ends by calling loadSettings, which fills every widget from
 * the stored schedule, so all fields must exist before it runs. The frequency combo swaps the
 * detail panel shown beneath it. isCompleted both checks the input and copies the widget state
 * into the schedule, so reaching it has a side effect.
 */
package com.evdevel.ui.wizard.scheduler;

import com.evdevel.AbstractApplication;
import com.evdevel.settings2.ScheduleTemplate;
import com.evdevel.ui.JCombo;
import com.evdevel.ui.contexthelp.ContextHelpCatalog;
import com.evdevel.ui.contexthelp.LinkList;
import com.evdevel.util.JulianDay;
import com.evdevel.util.LocalizedStrings;
import com.evdevel.util.OsDetector;
import com.imagine.component.calendar.CalendarComboBox;
import com.imagine.component.calendar.CalendarComponent;
import com.imagine.component.calendar.DateListener;
import com.imagine.component.calendar.renderers.CalendarRendererProviderRoundRect;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

/**
 * Wizard page whose widgets are held in fields, created in getPanel and read back in isCompleted;
 * no widget exists until getPanel has run.
 */
public class SchedulerFrequencyPage extends SchedulerPage
{

	public SchedulerFrequencyPage(SchedulerWizard wizard)
	{
		super(wizard);
	}

	public Icon getIcon()
	{ 
		return null;
	}

	/**
	 * Reads the start date first and caches its year, month and day. For the weekly choice at
	 * least one weekday box must be ticked, and for monthly at least one month box; otherwise it
	 * returns false before touching the schedule. Otherwise it stores start date, hour, minute,
	 * frequency index, daily option, weekday list, month list and day of month, whichever
	 * frequency is chosen, and returns true.
	 */
	public boolean isCompleted()
	{
		Date selDate = startDateCombo.getDate();
		GregorianCalendar gc = new GregorianCalendar();
		gc.setTime(selDate);
		
		startYear = gc.get(Calendar.YEAR);
		// Calendar.MONTH counts from 0, so one is added to get 1 for January through 12 for
		// December.
		startMonth = gc.get(Calendar.MONTH) + 1;
		startDay = gc.get(Calendar.DAY_OF_MONTH);
		
		// The index follows the combo's item order: 0 daily, 1 weekly, 2 monthly, 3 one time.
		int option = frequencyCombo.getSelectedIndex();
		if (option == 1) //weekly
		{
			boolean b = false;
			for (int i = 0; i < weekdayCheckBoxes.length; i++)
			{
				if (weekdayCheckBoxes[i].isSelected())
					b = true;
			}
			if (!b)
				return false;
			
		}
		else if (option == 2) // monthly
		{
			boolean b = false;
			for (int i = 0; i < monthCheckBoxes.length; i++)
			{
				if (monthCheckBoxes[i].isSelected())
					b = true;
			}
			if (!b)
				return false;
		}
		
		ScheduleTemplate schedule = settings.getSchedule();
		// The start date is stored as a Julian day number built from the cached year, month and
		// day.
		schedule.setStartDate( (new JulianDay(startYear, startMonth, startDay)).GetJulianDay() );
		schedule.setHour( ((Integer)startHourSpinner.getValue()).intValue() );
		schedule.setMinute( ((Integer)startMinuteSpinner.getValue()).intValue() );
		
		schedule.setSchedulerChoice(option);
		
		// The daily option codes 0, 1 and 2 match the ones loadSettings maps back to the same
		// three radios; if none is selected, the stored option and interval are left as they were.
		if (everyDayRadio.isSelected())
			schedule.setDailyOption(0);
		else if (weekdaysRadio.isSelected())
			schedule.setDailyOption(1);
		else if (everyNDaysRadio.isSelected())
		{
			schedule.setDailyOption(2);
			schedule.setEveryXDays(((Integer)intervalDaysSpinner.getValue()).intValue());
		}
		
		// Builds a comma-separated list of 0-based weekday indexes in label order, Sunday being 0;
		// ticking Monday and Friday gives "1,5". No box ticked gives an empty string.
		StringBuffer buff = new StringBuffer();
		boolean first = true;
		for (int i = 0; i < weekdayCheckBoxes.length; i++)
		{
			if (weekdayCheckBoxes[i].isSelected())
			{
				if (first) 
					first = false;
				else
					buff.append(",");
				buff.append(i);
			}
		}
		schedule.setDaysOfWeek(buff.toString());
		
		buff =  new StringBuffer();
		first = true;
		// Month numbers are written 1-based, unlike the weekday list: ticking January and December
		// gives "1,12".
		for (int i = 0; i < monthCheckBoxes.length; i++)
		{
			if (monthCheckBoxes[i].isSelected())
			{
				if (first)
					first = false;
				else
					buff.append(",");
				buff.append(i + 1);
			}
		}
		schedule.setMonthOfYear(buff.toString());
		schedule.setDayOfMonth(((Integer)dayOfMonthSpinner.getValue()).intValue());
		
		return true;
	}

	/**
	 * Text shown when isCompleted returns false, reminding the user to make a selection.
	 */
	public Object getMessage()
	{
		return LocalizedStrings.getString(AbstractApplication.getResourceBundle(),"must.sel.sch");
	}

	public int getMessageType()
	{
		return 0;
	}

	public String getMessageTitle()
	{
		return LocalizedStrings.getString(AbstractApplication.getResourceBundle(),"warning");
	}

	public boolean isVisible()
	{
		return true;
	}

	public void onActivate()
	{
	}

	/**
	 * The date and time panels are created before the frequency panel because createFrequencyPanel
	 * ends in loadSettings, which writes to the date combo and time spinners. Each call builds a
	 * new set of widgets and replaces the fields.
	 */
	public JPanel getPanel()
	{
		JPanel panel = new JPanel(new GridBagLayout());

		GridBagConstraints gc = new GridBagConstraints();
		gc.fill = GridBagConstraints.NONE;
		gc.anchor = GridBagConstraints.WEST;
		gc.insets = new Insets(0, 0, 0, 0);

		gc.gridx = 0;
		gc.gridy = 0;
		panel.add(createStartDatePanel(), gc);
		gc.gridy++;
		panel.add(createStartTimePanel(), gc);
		gc.gridy++;
		createFrequencyPanel();
		panel.add(frequencyPanel, gc);
		
		// The empty borders only add spacing: 20 pixels above the grid, 50 on each side of the
		// outer panel.
		panel.setBorder(BorderFactory.createEmptyBorder(20, 0, 0, 0));

		JPanel topPanel = new JPanel(new BorderLayout());
		
		topPanel.add(panel, BorderLayout.NORTH);
		
		// The glue in the last row takes the spare horizontal width, keeping the content against
		// the left edge.
		gc.weightx = 1;
		gc.gridx = 0;
		gc.gridy++;
		panel.add(Box.createGlue(), gc);
		
		topPanel.setBorder(BorderFactory.createEmptyBorder(0, 50, 0, 50));
		
		return topPanel;

	}

	public String getTitle()
	{
		return null;
	}

	public String getDescription()
	{
		// The description text comes from the shared resource bundle, under the start-date key.
		return LocalizedStrings.getString(AbstractApplication.getResourceBundle(),"sch.startdate.desc");
	}

	public String getHelpText()
	{
		return "schedulerwizard";
	}

	/**
	 * Returning true marks this as the final page of the wizard.
	 */
	public boolean isLastPage()
	{
		return true;
	}

	public void setActive(boolean active)
	{
	}

	// ----------------------------------------------------------------------------------

	private JPanel createStartDatePanel()
	{
		// Date row: a bold label followed by a drop-down calendar formatted with the application's
		// date format.
		JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 3));

		JLabel startDateLabel = new JLabel(LocalizedStrings.getString(AbstractApplication.getResourceBundle(),"sel.start.date"));
		startDateLabel.setFont(new Font(startDateLabel.getFont().getName(), Font.BOLD, startDateLabel.getFont().getSize()));
		panel.add(startDateLabel);

		startDateCombo = new CalendarComboBox();
		CalendarComponent calendar = startDateCombo.getCalendarComponent();
		calendar.setCalendarRendererProvider(new CalendarRendererProviderRoundRect());
		startDateCombo.setDateFormat(AbstractApplication.GetDateFormatter().getDateFormat());
		panel.add(startDateCombo);

		// Revalidating and repainting the combo after each date change makes the collapsed combo
		// show the new date.
		calendar.addDateListener( new DateListener(){
		    public void dateChanged(Date date)
		    { 
		    	startDateCombo.revalidate();
		    	startDateCombo.repaint();
		    }
		});
		
		return panel;
	}

	/**
	 * Time row: hour spinner limited to 0..23 and minute spinner to 0..59, both starting at 0
	 * until loadSettings sets them.
	 */
	private JPanel createStartTimePanel()
	{
		JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 3));
		
		SpinnerNumberModel hourModel = new SpinnerNumberModel(0, 0, 23, 1);
		startHourSpinner = new JSpinner(hourModel);
		SpinnerNumberModel minuteModel = new SpinnerNumberModel(0, 0, 59, 1);
		startMinuteSpinner = new JSpinner(minuteModel);

		JLabel startTimeLabel = new JLabel(LocalizedStrings.getString(AbstractApplication.getResourceBundle(),"sel.start.time"));
		startTimeLabel.setFont(new Font(startTimeLabel.getFont().getName(), Font.BOLD, startTimeLabel.getFont().getSize()));
		
		panel.add(startTimeLabel);
		panel.add(startHourSpinner);
		panel.add(new JLabel(":"));
		panel.add(startMinuteSpinner);

		return panel;
	}

	private void updateCalendar()
	{
		// Converts the cached startYear, startMonth and startDay back into a Date for the combo;
		// callers must set those three fields first.
		JulianDay jd = new JulianDay(startYear, startMonth, startDay);
		startDateCombo.setDate(jd.GetGregorianDate());
		startDateCombo.revalidate();
		startDateCombo.repaint();
	}

	private void createFrequencyPanel()
	{
		// Lays out, top to bottom, a width strut, the frequency combo and a holder that shows one
		// detail panel at a time. All four detail panels are built up front, so switching
		// frequency never loses what the user entered in the others.
		frequencyPanel = new JPanel(new GridBagLayout());
		
		GridBagConstraints gc = new GridBagConstraints();

		dailyPanel = createDailyPanel();
		monthlyPanel = createMonthlyPanel();
		weeklyPanel = createWeeklyPanel();
		oneTimePanel = new JPanel();
		
		gc.gridx = 0;
		gc.gridy = 0;

		gc.fill = GridBagConstraints.NONE;
		gc.anchor = GridBagConstraints.WEST;
		// A 300 by 1 pixel rigid area keeps the column at least 300 pixels wide, whichever detail
		// panel is showing.
		frequencyPanel.add(Box.createRigidArea(new Dimension(300, 1)), gc);
		gc.gridy++;
		frequencyPanel.add(createFrequencyComboPanel(), gc);

		gc.gridy++;
		detailPanelHolder = new JPanel(new BorderLayout());
		detailPanelHolder.setBorder(BorderFactory.createEmptyBorder(3, 10, 3, 3));
		frequencyPanel.add(detailPanelHolder, gc);

		// Shows the daily panel before loadSettings runs; selecting the stored frequency there can
		// replace it.
		showDetailPanel(0);

		gc.weighty = 1;
		gc.gridwidth = 1;
		gc.gridheight = gc.gridy + 1;
		gc.fill = GridBagConstraints.VERTICAL;
		// weighty of 1 lets this glue take the spare vertical space instead of the detail panel.
		frequencyPanel.add(Box.createGlue(), gc);

		frequencyPanel.setBorder(BorderFactory.createEmptyBorder(3, 5, 0, 0));
		
		loadSettings();
	}
	
	/**
	 * Copies the stored schedule into the widgets. It needs the combo, spinners, radios, check
	 * boxes and date combo to exist already. Changing the combo's selection here fires its
	 * listener, so the matching detail panel appears.
	 */
	private void loadSettings()
	{
		ScheduleTemplate schedule = settings.getSchedule();
		
		frequencyCombo.setSelectedIndex(schedule.getSchedulerChoice());
		
		int hourValue = schedule.getHour();
		int minuteValue = schedule.getMinute();
		
		// A value of -1 in either field means no time is stored; the default is the current time
		// plus five minutes, with the minute capped at 59 rather than rolling into the next hour.
		// At 14:57 this gives 14:59.
		if (hourValue == -1 || minuteValue == -1)
		{
			GregorianCalendar gc = new GregorianCalendar();
			hourValue = gc.get(GregorianCalendar.HOUR_OF_DAY);
			minuteValue = gc.get(GregorianCalendar.MINUTE) + 5;
			
			if (minuteValue > 59)
				minuteValue = 59;
		}
		startHourSpinner.setValue(new Integer(hourValue));
		startMinuteSpinner.setValue(new Integer(minuteValue));
		
		// The stored Julian day is turned into a Gregorian date and split into the cached fields,
		// with the month made 1-based as in isCompleted, before updateCalendar shows it.
		JulianDay jd = new JulianDay(schedule.getStartDate());
		GregorianCalendar gc = new GregorianCalendar();
		gc.setTime(jd.GetGregorianDate());
		startYear = gc.get(Calendar.YEAR);
		startMonth = gc.get(Calendar.MONTH) + 1;
		startDay = gc.get(Calendar.DAY_OF_MONTH);
		updateCalendar();
		
		// Any daily option other than 0, 1 or 2 leaves the radio selected when the panel was
		// built, which is every day.
		switch (schedule.getDailyOption())
		{
			case 0:
				everyDayRadio.setSelected(true);
				break;
			case 1:
				weekdaysRadio.setSelected(true);
				break;
			case 2:
				everyNDaysRadio.setSelected(true);
				break;
		}
		
		intervalDaysSpinner.setValue(new Integer(schedule.getEveryXDays()));

		// parseWeekdays and parseMonths return one flag per box, in the same order isCompleted
		// writes the indexes.
		boolean[] days = ScheduleTemplate.parseWeekdays(schedule.getDaysOfWeek());
		for (int i = 0; i < weekdayCheckBoxes.length; i++)
		{
			weekdayCheckBoxes[i].setSelected(days[i]);
		}
		
		boolean[] months = ScheduleTemplate.parseMonths(schedule.getMonthOfYear());
		for (int i = 0; i < monthCheckBoxes.length; i++)
		{
			monthCheckBoxes[i].setSelected(months[i]);
		}
		
		dayOfMonthSpinner.setValue(new Integer(schedule.getDayOfMonth()));
	}

	/**
	 * Replaces the holder's content with the panel for the given combo index. revalidate makes the
	 * layout account for the new child. An index outside 0..3 changes nothing.
	 */
	private void showDetailPanel(int index)
	{
		switch (index)
		{
			case 0: // daily
				detailPanelHolder.removeAll();
				detailPanelHolder.add(dailyPanel, BorderLayout.NORTH);
				detailPanelHolder.revalidate();
				break;
			case 1: // weekly
				detailPanelHolder.removeAll();
				detailPanelHolder.add(weeklyPanel, BorderLayout.NORTH);
				detailPanelHolder.revalidate();
				break;
			case 2: // monthly
				detailPanelHolder.removeAll();
				detailPanelHolder.add(monthlyPanel, BorderLayout.NORTH);
				detailPanelHolder.revalidate();
				break;
			case 3: // one time only
				detailPanelHolder.removeAll();
				detailPanelHolder.add(oneTimePanel, BorderLayout.NORTH);
				detailPanelHolder.revalidate();
				break;
		}
	}

	/**
	 * Fills the combo in the fixed order that the frequency indexes use in showDetailPanel,
	 * isCompleted and loadSettings.
	 */
	private JPanel createFrequencyComboPanel()
	{
		JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));

		frequencyCombo = new JCombo();
		frequencyCombo.addItem(LocalizedStrings.getString(AbstractApplication.getResourceBundle(),"scheduler.update.daily"));
		frequencyCombo.addItem(LocalizedStrings.getString(AbstractApplication.getResourceBundle(),"scheduler.update.weekly"));
		frequencyCombo.addItem(LocalizedStrings.getString(AbstractApplication.getResourceBundle(),"scheduler.update.monthly"));
		frequencyCombo.addItem(LocalizedStrings.getString(AbstractApplication.getResourceBundle(),"scheduler.update.onetime"));
		frequencyCombo.addItemListener(new ItemListener()
		{
			public void itemStateChanged(ItemEvent event)
			{
				// A selection change fires a DESELECTED event for the old item and a SELECTED
				// event for the new one; ignoring the first swaps the panel once per change.
				if (event.getStateChange() == ItemEvent.DESELECTED) 
					return;
				int frequencyIndex = frequencyCombo.getSelectedIndex();
				showDetailPanel(frequencyIndex);
			}
		});

		JLabel label = new JLabel(LocalizedStrings.getString(AbstractApplication.getResourceBundle(),"sch.freq.desc2"));
		label.setFont(new Font(label.getFont().getName(), Font.BOLD, label.getFont().getSize()));
		panel.add(label);
		panel.add(Box.createHorizontalStrut(3));
		panel.add(frequencyCombo);

		return panel;
	}

	/**
	 * Daily panel: three grouped radios in a column, with the interval spinner and its "days"
	 * label on the same row as the every-N-days radio. The radios share one listener that enables
	 * the spinner only for that radio.
	 */
	private JPanel createDailyPanel()
	{

		JPanel panelA = new JPanel(new GridBagLayout());
		panelA.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));

		GridBagConstraints gc = new GridBagConstraints();

		everyDayRadio = new JRadioButton(LocalizedStrings.getString(resourceBundle, "scheduler.update.everyday"));
		gc.gridx = 0;
		gc.gridy = 0;
		gc.gridwidth = 1;
		gc.weightx = 1;
		gc.anchor = GridBagConstraints.WEST;
		gc.insets = new Insets(2, 2, 2, 2);
		panelA.add(everyDayRadio, gc);

		weekdaysRadio = new JRadioButton(LocalizedStrings.getString(resourceBundle, "scheduler.update.weekdays"));
		// GridBagConstraints.RELATIVE puts each radio in the row below the previous one.
		gc.gridy = GridBagConstraints.RELATIVE;
		panelA.add(weekdaysRadio, gc);

		everyNDaysRadio = new JRadioButton(LocalizedStrings.getString(resourceBundle, "scheduler.update.every"));
		gc.gridy = GridBagConstraints.RELATIVE;
		panelA.add(everyNDaysRadio, gc);

		// The day interval is limited to 1..365 on Windows and to 1..31 elsewhere, as a cron
		// day-of-month step above 31 only hits day 1 of each month.
		SpinnerNumberModel model = new SpinnerNumberModel(1, 1, OsDetector.isWindows() ? 365 : 31, 1);
		intervalDaysSpinner = new JSpinner(model);
		gc.gridx = GridBagConstraints.RELATIVE;
		// Row 2 is the every-N-days radio's row; RELATIVE gridx places the spinner and the label
		// to its right.
		gc.gridy = 2;
		gc.anchor = GridBagConstraints.CENTER;
		panelA.add(intervalDaysSpinner, gc);

		daysLabel = new JLabel(LocalizedStrings.getString(resourceBundle, "scheduler.update.days"));
		gc.gridx = GridBagConstraints.RELATIVE;
		panelA.add(daysLabel, gc);

		// panelB is added to the holder but gets no children of its own.
		JPanel panelB = new JPanel(new GridBagLayout());
		panelB.setBorder(BorderFactory.createEmptyBorder(2, 2, 0, 2));

		JPanel holderPanel = new JPanel(new GridBagLayout());
		gc.gridx = 0;
		gc.gridy = 0;
		gc.gridwidth = 1;
		gc.weightx = 1;
		gc.anchor = GridBagConstraints.WEST;
		gc.insets = new Insets(4, 4, 4, 4);
		holderPanel.add(panelA, gc);
		gc.gridy = GridBagConstraints.RELATIVE;
		gc.insets = new Insets(2, 4, 4, 4);
		holderPanel.add(panelB, gc);
		
		ButtonGroup bg = new ButtonGroup();
		bg.add(everyDayRadio);
		bg.add(weekdaysRadio);
		bg.add(everyNDaysRadio);
		
		IntervalRadioListener rl = new IntervalRadioListener();
		everyDayRadio.addItemListener(rl);
		weekdaysRadio.addItemListener(rl);
		everyNDaysRadio.addItemListener(rl);
		
		// Selecting every day here also runs the listener, so the spinner and label start
		// disabled.
		everyDayRadio.setSelected(true);
		
		return holderPanel;

	}

	/**
	 * Monthly panel: a day-of-month spinner limited to 1..31 with its labels, followed by a grid
	 * of twelve month check boxes.
	 */
	private JPanel createMonthlyPanel()
	{

		JPanel outer = new JPanel(new GridBagLayout());

		JPanel panelA = new JPanel(new GridBagLayout());

		GridBagConstraints gc = new GridBagConstraints();

final String[] months =
		{
				LocalizedStrings.getString(resourceBundle, "scheduler.update.monthly.jan"), 
				LocalizedStrings.getString(resourceBundle, "scheduler.update.monthly.feb"), 
				LocalizedStrings.getString(resourceBundle, "scheduler.update.monthly.mar"), 
				LocalizedStrings.getString(resourceBundle, "scheduler.update.monthly.apr"), 
				LocalizedStrings.getString(resourceBundle, "scheduler.update.monthly.may"), 
				LocalizedStrings.getString(resourceBundle, "scheduler.update.monthly.jun"), 
				LocalizedStrings.getString(resourceBundle, "scheduler.update.monthly.jul"), 
				LocalizedStrings.getString(resourceBundle, "scheduler.update.monthly.aug"), 
				LocalizedStrings.getString(resourceBundle, "scheduler.update.monthly.sep"), 
				LocalizedStrings.getString(resourceBundle, "scheduler.update.monthly.oct"), 
				LocalizedStrings.getString(resourceBundle, "scheduler.update.monthly.nov"),
				LocalizedStrings.getString(resourceBundle, "scheduler.update.monthly.dec")
		};

		JLabel ofDayLabel = new JLabel(LocalizedStrings.getString(resourceBundle, "scheduler.update.day"));
		gc.gridx = 0;
		gc.gridy = 0;
		gc.anchor = GridBagConstraints.CENTER;
		gc.insets = new Insets(2, 2, 2, 2);
		panelA.add(ofDayLabel, gc);

		gc.gridx = GridBagConstraints.RELATIVE;
		SpinnerNumberModel model = new SpinnerNumberModel(1, 1, 31, 1);
		dayOfMonthSpinner = new JSpinner(model);
		
		gc.gridx = GridBagConstraints.RELATIVE;
		panelA.add(dayOfMonthSpinner, gc);

		JLabel label = new JLabel(LocalizedStrings.getString(resourceBundle, "scheduler.update.ofmonth"));
		gc.gridx = GridBagConstraints.RELATIVE;
		panelA.add(label, gc);

		JPanel panel = new JPanel(new GridBagLayout());

		monthCheckBoxes = new JCheckBox[12];
		for (int i = 0; i < 12; i++)
		{
			monthCheckBoxes[i] = new JCheckBox(months[i]);
			// Months fill three columns of four, top to bottom: index 5 (June) lands in column 1,
			// row 1.
			if (i < 4)
			{
				gc.gridx = 0;
				gc.gridy = i;
			}
			else if (i < 8)
			{
				gc.gridx = 1;
				gc.gridy = (i - 4);
			}
			else
			{
				gc.gridx = 2;
				gc.gridy = (i - 8);
			}
			gc.anchor = GridBagConstraints.WEST;
			gc.insets = new Insets(2, 2, 2, 2);
			panel.add(monthCheckBoxes[i], gc);
			// Every month starts ticked, so a monthly schedule passes the at-least-one-month check
			// in isCompleted unless loadSettings or the user clears them all.
			monthCheckBoxes[i].setSelected(true);
		}
		
		gc.gridx = 3;
		gc.gridy = 0;
		gc.anchor = GridBagConstraints.CENTER;
		gc.insets = new Insets(0, 0, 0, 0);
		panelA.add(panel, gc);
		
		gc.gridx = 0;
		gc.gridy = 0;
		gc.gridwidth = 1;
		gc.weightx = 1;
		gc.anchor = GridBagConstraints.WEST;
		outer.add(panelA, gc);
		
		outer.setBorder(BorderFactory.createEmptyBorder(10, 0, 0, 0));

		return outer;
	}

	/**
	 * Weekly panel: seven weekday check boxes, none ticked at first, in the same Sunday-first
	 * order as the indexes stored by isCompleted.
	 */
	private JPanel createWeeklyPanel()
	{

		JPanel outer = new JPanel(new GridBagLayout());

		JPanel panelA = new JPanel(new GridBagLayout());

		GridBagConstraints gc = new GridBagConstraints();

		final String[] days =
		{
				LocalizedStrings.getString(resourceBundle, "scheduler.update.weekly.sunday"), 
				LocalizedStrings.getString(resourceBundle, "scheduler.update.weekly.monday"), 
				LocalizedStrings.getString(resourceBundle, "scheduler.update.weekly.tuesday"), 
				LocalizedStrings.getString(resourceBundle, "scheduler.update.weekly.wednesday"), 
				LocalizedStrings.getString(resourceBundle, "scheduler.update.weekly.thursday"), 
				LocalizedStrings.getString(resourceBundle, "scheduler.update.weekly.friday"), 
				LocalizedStrings.getString(resourceBundle, "scheduler.update.weekly.saturday")
		};

		weekdayCheckBoxes = new JCheckBox[7];

		for (int i = 0; i < 7; i++)
		{
			weekdayCheckBoxes[i] = new JCheckBox(days[i]);
			// Days fill two columns: indexes 0..3 (Sunday to Wednesday) in column 0 and 4..6 in
			// column 1, so index 5 (Friday) lands in column 1, row 1.
			if (i < 4)
			{
				gc.gridx = 0;
				gc.gridy = i;
			}
			else
			{
				gc.gridx = 1;
				gc.gridy = (i - 4);
			}
			gc.anchor = GridBagConstraints.WEST;
			gc.insets = new Insets(2, 2, 2, 2);
			panelA.add(weekdayCheckBoxes[i], gc);
		}
		
		gc.gridx = 0;
		gc.gridy = 0;
		gc.gridwidth = 1;
		gc.weightx = 1;
		gc.anchor = GridBagConstraints.WEST;
		gc.insets = new Insets(0, 0, 0, 0);
		outer.add(panelA, gc);
		
		outer.setBorder(BorderFactory.createEmptyBorder(10, 0, 0, 0));

		return outer;
	}
	
	/**
	 * Builds the help link list on the first call and returns the same cached list afterwards.
	 */
	public LinkList getHelpContext()
	{
		if (contextHelp != null)
			return contextHelp;
		
		contextHelp = new LinkList();
		contextHelp.addLink(ContextHelpCatalog.getContextHelp("scheduler-frequency", null));
		contextHelp.addLink(ContextHelpCatalog.getContextHelp("scheduler-frequency-startdate", null));
		contextHelp.addLink(ContextHelpCatalog.getContextHelp("scheduler-frequency-starttime", null));		
		contextHelp.addLink(ContextHelpCatalog.getContextHelp("scheduler-frequency-interval", null));
		
		return contextHelp;
	}
	
	/**
	 * Runs for both the selected and the deselected event of each radio; it enables the interval
	 * spinner and its label only when the event's source is the every-N-days radio.
	 */
	class IntervalRadioListener implements ItemListener
	{
		public void itemStateChanged(ItemEvent event)
		{
			JRadioButton button = (JRadioButton)event.getSource();
			boolean enableSpinner = (button == everyNDaysRadio);
			
			daysLabel.setEnabled(enableSpinner);
			intervalDaysSpinner.setEnabled(enableSpinner);
		}
	}
	
	// members
	private CalendarComboBox startDateCombo;
	private JSpinner startHourSpinner;
	private JSpinner startMinuteSpinner;
	/**
	 * Cached start date parts with a 1-based month. isCompleted and loadSettings set them, and
	 * updateCalendar reads them.
	 */
	private int startYear;
	private int startMonth;
	private int startDay;
	
	private JPanel detailPanelHolder;
	/**
	 * Its selected index is the frequency code stored in the schedule and passed to
	 * showDetailPanel.
	 */
	private JComboBox frequencyCombo;
	private JPanel frequencyPanel;
	
	private JPanel dailyPanel;
	private JPanel monthlyPanel;
	private JPanel weeklyPanel;
	/**
	 * The one-time choice has no details, so this panel stays empty.
	 */
	private JPanel oneTimePanel;
	
	private JRadioButton everyDayRadio;
	private JRadioButton weekdaysRadio;
	private JRadioButton everyNDaysRadio;
	
	private JSpinner intervalDaysSpinner;
	private JLabel daysLabel;
	private JSpinner dayOfMonthSpinner;
	
	/**
	 * Twelve boxes, January at index 0; written out as 1-based month numbers.
	 */
	private JCheckBox[] monthCheckBoxes;
	/**
	 * Seven boxes, Sunday at index 0; written out as 0-based indexes.
	 */
	private JCheckBox[] weekdayCheckBoxes;
	
	/**
	 * Fetched once, when the class is loaded, and used for the detail panel labels.
	 */
	private static final ResourceBundle resourceBundle = AbstractApplication.getResourceBundle();
	
	/**
	 * Null until getHelpContext first builds it.
	 */
	private LinkList contextHelp;
}
