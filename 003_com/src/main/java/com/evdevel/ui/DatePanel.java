/*
 * Builds a two-row Swing panel for choosing a day range, where each row pairs a combo of preset
 * choices with a calendar picker. The int fields startDay and stopDay hold either a sentinel
 * (START_RANGE 0 for the project's first update day, STOP_RANGE -1 for its last update day) or a
 * Julian day number; getStartDay and getStopDay turn sentinels into project days.
 * ComboItemListener and the two date listeners keep the combos, calendars and these fields in
 * step. The active flags and the removal of listeners stop programmatic date changes from being
 * validated as user input. buildPanel must run before reset, setRange or refreshCalendars, since
 * it creates the combos, calendars and listeners they use.
 */
package com.evdevel.ui;

import com.evdevel.AbstractApplication;
import com.evdevel.project.AbstractProject;
import com.evdevel.util.JulianDay;
import com.evdevel.util.LocalizedStrings;
import com.imagine.component.calendar.CalendarComboBox;
import com.imagine.component.calendar.DateListener;
import com.imagine.component.calendar.renderers.CalendarRendererProviderRoundRect;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.ComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.event.ListDataListener;

public class DatePanel {

	/**
	 * Hold Integer items: the sentinels, or a Julian day value that stands for the custom choice.
	 */
	protected JComboBox startCombo;
	protected JComboBox stopCombo;

	/**
	 * Calendar pickers, enabled by the panel only while the matching combo shows a custom choice.
	 */
	private CalendarComboBox startCalendar;

	private CalendarComboBox stopCalendar;

	private JLabel startLabel;
	private JLabel stopLabel;

	/**
	 * Each holds a sentinel or a Julian day number; read them through getStartDay and getStopDay
	 * so that sentinels become project days.
	 */
	protected int startDay;
	protected int stopDay;

	/**
	 * Sentinel values used both in the combo models and in startDay/stopDay; any other int is
	 * treated as a Julian day number.
	 */
	public static final int START_RANGE = 0;
	public static final int STOP_RANGE = -1;

	protected static final ResourceBundle messages = AbstractApplication.getResourceBundle();

	/**
	 * Labels the renderer shows for the START_RANGE item, the STOP_RANGE item and any other item.
	 */
	public static final String DEFAULT_START_TEXT = LocalizedStrings.getString(messages, "backup.beginning");
	public static final String DEFAULT_STOP_TEXT = LocalizedStrings.getString(messages, "lastupdate");
	public static final String DEFAULT_CUSTOM_TEXT = LocalizedStrings.getString(messages, "backup.button.select");

	protected JDialog owner;
	protected AbstractProject project;
	/**
	 * Start combo index before its last accepted change; isValidRange restores it when a start
	 * sentinel would put start after stop. It stays -1 until reset, setRange or an accepted start
	 * change sets it.
	 */
	private int previousStartIndex = -1;

	private DateListener startDateListener;
	/**
	 * While false, the matching date listener ignores date changes and ComboItemListener ignores
	 * events from the matching combo.
	 */
	private boolean startListenerActive;

	private DateListener stopDateListener;
	private boolean stopListenerActive;

	public DatePanel (AbstractProject project, JDialog owner) {
		this.owner = owner;
		this.project = project;
	}

	public void setOwner (JDialog owner) {
		this.owner = owner;
	}

	/**
	 * Returns both rows to their defaults, with start on the first update day, stop on the last
	 * update day and both calendars disabled; buildPanel must have run first.
	 */
	public void reset () {

		startDay = START_RANGE;
		stopDay = -1;

		setCalendarEnabled (startCalendar, false);
		setCalendarEnabled (stopCalendar, false);

		// This selects "beginning" on the start combo and "last update" on the stop combo.
		startCombo.setSelectedItem (startDay);
		// Index 0 becomes the fallback for a later rejected start choice.
		previousStartIndex = startCombo.getSelectedIndex ();
		stopCombo.setSelectedItem (stopDay);
		// Moves each calendar to the day its sentinel now resolves to.
		refreshCalendars ();
	}

	/**
	 * Internally called.
	 */
	protected void refreshCalendars () {

		// Stops at the first combo with no selection, so a null start selection also leaves the
		// stop calendar untouched.
		Integer selectedElement = (Integer)startCombo.getSelectedItem ();
		if (selectedElement == null)
			return;
		int selectedItem = selectedElement.intValue ();

		// set the calendar date
		applyRange (startCalendar, startDateListener, selectedItem);

		selectedElement = (Integer)stopCombo.getSelectedItem ();
		if (selectedElement == null)
			return;
		selectedItem = selectedElement.intValue ();

		// set the calendar date
		applyRange (stopCalendar, stopDateListener, selectedItem);
	}

	/**
	 * Internally called.
	 * Sets a concrete date accordingly to the provided item range
	 * (start, stop). Disables the listener and activates it once
	 * the date has been set.
	 */
	protected void applyRange (CalendarComboBox calendarCB, DateListener listener, int item) {

		// Detaching the listener keeps validateDate from treating the programmatic setDate below
		// as user input. For a custom item neither branch runs, so the calendar keeps the date the
		// user picked.
		calendarCB.getCalendarComponent ().removeDateListener (listener);

		if (item == START_RANGE)
			calendarCB.setDate (new JulianDay (getStartDay ()).GetGregorianDate ());
		else if (item == STOP_RANGE)
			calendarCB.setDate (new JulianDay (getStopDay ()).GetGregorianDate ());

		calendarCB.getCalendarComponent ().addDateListener (listener);
	}

	/**
	 * Loads a range in which each argument is a sentinel or a Julian day. Listeners are detached
	 * and flagged off for the whole update, so neither setDate nor the combo selections trigger
	 * validation or ComboItemListener; both are restored at the end.
	 */
	public void setRange (int startDay, int stopDay) {

		// disable any listeners on calendars
		startCalendar.getCalendarComponent ().removeDateListener (startDateListener);
		startListenerActive = false;

		stopCalendar.getCalendarComponent ().removeDateListener (stopDateListener);
		stopListenerActive = false;

		startLabel.setText (LocalizedStrings.getString(messages, "backup.timerangestart") + ": ");
		this.startDay = startDay;
		if (this.startDay == START_RANGE) {
			setCalendarEnabled(startCalendar, false);
			// The sentinel is replaced by the project's concrete day, so afterwards startDay holds
			// a Julian day while the combo still shows the sentinel entry.
			this.startDay = project.GetFirstUpdateDay ();
			startCalendar.setDate (new JulianDay (this.startDay).GetGregorianDate ());
			startCombo.setSelectedItem (START_RANGE);
		} else if (this.startDay == STOP_RANGE) {
			setCalendarEnabled (startCalendar, false);
			this.startDay = project.GetLastUpdateDay ();
			startCalendar.setDate (new JulianDay (this.startDay).GetGregorianDate ());
			startCombo.setSelectedItem (STOP_RANGE);
		} else {
			// For a custom day the last combo entry is chosen; its own value is today's Julian
			// day, which the renderer shows only as the custom label.
			setCalendarEnabled (startCalendar, true);
			startCalendar.setDate (new JulianDay (this.startDay).GetGregorianDate ());
			// select the last item
			startCombo.setSelectedIndex (startCombo.getItemCount () - 1);
		}

		// Baseline for the rollback in isValidRange.
		previousStartIndex = startCombo.getSelectedIndex ();

		stopLabel.setText (LocalizedStrings.getString(messages, "backup.timerangestop") + ": ");
		this.stopDay = stopDay;
		// Stop has no START_RANGE case because the stop model holds only STOP_RANGE and a custom
		// entry.
		if (this.stopDay == STOP_RANGE) {
			setCalendarEnabled (stopCalendar, false);
			this.stopDay = project.GetLastUpdateDay ();
			stopCalendar.setDate (new JulianDay (this.stopDay).GetGregorianDate ());
			stopCombo.setSelectedItem (STOP_RANGE);
		} else {
			setCalendarEnabled (stopCalendar, true);
			stopCalendar.setDate (new JulianDay (this.stopDay).GetGregorianDate ());
			// select the last item
			stopCombo.setSelectedIndex (stopCombo.getItemCount () - 1);
		}

		// reenable listeners
		startCalendar.getCalendarComponent ().addDateListener (startDateListener);
		startListenerActive = true;

		stopCalendar.getCalendarComponent ().addDateListener (stopDateListener);
		stopListenerActive = true;
	}

	/**
	 * Lays the components out in a grid. Row 1 holds the start label, combo and calendar in
	 * columns 0 to 2, and row 2 holds the same three for stop. One constraints object is reused,
	 * so the anchor and insets set for the first label apply to every cell.
	 */
	public JPanel buildPanel () {

		JPanel p = new JPanel (new GridBagLayout ());

		GridBagConstraints panelConstraints = new GridBagConstraints ();

		startLabel = new JLabel (LocalizedStrings.getString(messages, "backup.timerangestart") + ": ");
		panelConstraints.gridx = 0;
		panelConstraints.gridy = 1;
		panelConstraints.gridwidth = 1;
		panelConstraints.anchor = GridBagConstraints.WEST;
		panelConstraints.insets = new Insets (4, 4, 4, 4);
		p.add (startLabel, panelConstraints);

		startCombo = new JCombo ();
		initStartModel ();
		initStartRenderer ();
		// Each combo gets its own ComboItemListener bound to that combo.
		startCombo.addItemListener (new ComboItemListener (startCombo));

		startCalendar = new CalendarComboBox ();
		startCalendar.getCalendarComponent ().setCalendarRendererProvider (new CalendarRendererProviderRoundRect ());
		startCalendar.setDateFormat (AbstractApplication.GetDateFormatter ().getDateFormat ());

		panelConstraints.gridx = 1;
		panelConstraints.gridy = 1;
		p.add (startCombo, panelConstraints);

		panelConstraints.gridx = 2;
		p.add (startCalendar, panelConstraints);

		stopLabel = new JLabel (LocalizedStrings.getString(messages, "backup.timerangestop") + ": ");
		panelConstraints.gridx = 0;
		panelConstraints.gridy = 2;
		p.add (stopLabel, panelConstraints);

		stopCombo = new JCombo ();
		initStopModel ();
		initStopRenderer ();
		stopCombo.addItemListener (new ComboItemListener (stopCombo));

		stopCalendar = new CalendarComboBox ();
		stopCalendar.getCalendarComponent ().setCalendarRendererProvider (new CalendarRendererProviderRoundRect ());
		stopCalendar.setDateFormat (AbstractApplication.GetDateFormatter ().getDateFormat ());

		panelConstraints.gridx = 1;
		panelConstraints.gridy = 2;
		p.add (stopCombo, panelConstraints);

		panelConstraints.gridx = 2;
		p.add (stopCalendar, panelConstraints);

		// add date listeners for each calendar
		startDateListener = new DateListener() {
			// Runs when the start date changes while the flag is on; validateDate either stores
			// the date in startDay or puts the calendar back.
			public void dateChanged (Date date) {

				if (startListenerActive == false)
					return;

				validateDate (startCalendar);

				startCalendar.revalidate ();
				startCalendar.repaint ();
			}
		};
		startCalendar.getCalendarComponent ().addDateListener (startDateListener);
		startListenerActive = true;

		// Same handling for the stop calendar, which stores into stopDay.
		stopDateListener = new DateListener() {
			public void dateChanged (Date date) {

				if (stopListenerActive == false)
					return;

				validateDate (stopCalendar);

				stopCalendar.revalidate ();
				stopCalendar.repaint ();
			}
		};
		stopCalendar.getCalendarComponent ().addDateListener (stopDateListener);
		stopListenerActive = true;

		return p;
	}

	/**
	 * Start choices in order: first update day at index 0, last update day at index 1, and a
	 * custom entry whose value is today's Julian day.
	 */
	protected void initStartModel () {
		Vector model = new Vector ();
		model.add (Integer.valueOf (START_RANGE));
		model.add (Integer.valueOf (STOP_RANGE));
		model.add (Integer.valueOf (new JulianDay ().GetJulianDay ()));
		ComboBoxModel cbModel = new VectorComboModel (model);
		startCombo.setModel (cbModel);
	}

	protected void initStartRenderer () {
		DateComboBoxRenderer renderer = new DateComboBoxRenderer();
		startCombo.setRenderer (renderer);
	}

	/**
	 * Stop choices: last update day at index 0 and a custom entry valued at today's Julian day,
	 * with no START_RANGE entry.
	 */
	protected void initStopModel () {
		Vector model = new Vector ();
		model.add (Integer.valueOf (STOP_RANGE));
		model.add (Integer.valueOf (new JulianDay ().GetJulianDay ()));
		ComboBoxModel cbModel = new VectorComboModel (model);
		stopCombo.setModel (cbModel);
	}

	protected void initStopRenderer () {
		DateComboBoxRenderer renderer = new DateComboBoxRenderer();
		stopCombo.setRenderer (renderer);
	}

	/**
	 * Compares the index, not the value; this matches START_RANGE because that sentinel sits at
	 * index 0 of the start model.
	 */
	public boolean isStartRangeSelected () {
		return (startCombo.getSelectedIndex () == START_RANGE);
	}

	/**
	 * START_RANGE is resolved by storing the project's first update day in startDay, so later
	 * calls return that day without asking the project again. STOP_RANGE is resolved on each call
	 * and is not stored.
	 */
	public int getStartDay () {

		if (startDay == START_RANGE)
			startDay = project.GetFirstUpdateDay ();
		else if (startDay == STOP_RANGE)
			return project.GetLastUpdateDay ();

		return startDay;
	}

	/**
	 * STOP_RANGE resolves to the project's last update day on every call; a concrete day is
	 * returned as stored.
	 */
	public int getStopDay () {
		if (stopDay == STOP_RANGE)
			return project.GetLastUpdateDay ();
		return stopDay;
	}

	/**
	 * These read the combo selection rather than startDay, so they still report a sentinel after
	 * setRange or getStartDay has replaced startDay with a concrete day.
	 */
	public boolean isStartDefaultSelected () {
		Integer selectedElement = (Integer)startCombo.getSelectedItem ();
		return ((selectedElement != null) && (selectedElement.intValue () == START_RANGE));
	}

	public boolean isStartLastUpdateSelected () {
		Integer selectedElement = (Integer)startCombo.getSelectedItem ();
		return ((selectedElement != null) && (selectedElement.intValue () == STOP_RANGE));
	}

	public boolean isStopLastUpdateSelected () {
		Integer selectedElement = (Integer)stopCombo.getSelectedItem ();
		return ((selectedElement != null) && (selectedElement.intValue () == STOP_RANGE));
	}

	/**
	* Helper method which enables/disables all components from the provided calendar.
	*/
	public static void setCalendarEnabled (CalendarComboBox calendarPanel, boolean enabled) {

		// The loop below toggles the box's child components, not the CalendarComboBox itself.
		calendarPanel.revalidate ();
		calendarPanel.repaint ();

		Component [] components = calendarPanel.getComponents ();

		for (int i = 0; i < components.length; i++)
			components [i].setEnabled (enabled);
	}

	/**
	 * Internally called.
	 * Simple validation for the given CalendarComboBox item.
	 * Accepts the date only if it is not after today and keeps the
	 * start day not after the stop day; otherwise shows a warning
	 * and restores the previous date.
	 */
	private void validateDate (CalendarComboBox calendar) {

		// split the date into its fields for the Julian day constructor
		Date d = calendar.getDate ();
		GregorianCalendar gcal = new GregorianCalendar ();
		gcal.setTime (d);
		int day =  gcal.get (Calendar.DATE);
		int month =  gcal.get (Calendar.MONTH);
		int year =  gcal.get (Calendar.YEAR);

		// Calendar.MONTH counts from 0, hence the month + 1 passed to JulianDay.
		JulianDay date = new JulianDay (year, month + 1, day);
		JulianDay todayDate = new JulianDay ();

		int julianDate;

		// A start date is accepted only if it is not after today and not after the stop day, where
		// a STOP_RANGE stop counts as today here. Example: with today 2460300 and stopDay 2460200,
		// picking 2460250 fails the stop test, so the warning shows and the calendar goes back.
		if (calendar.equals (startCalendar)) {
			int currentStopDay = stopDay;
			if (stopDay == STOP_RANGE)
				currentStopDay = new JulianDay ().GetJulianDay ();

			julianDate = date.GetJulianDay ();
			if ((todayDate.GetJulianDay () >= julianDate) && (currentStopDay >= julianDate))
				startDay = date.GetJulianDay ();
			else {
				JOptionPane.showMessageDialog (null,
					LocalizedStrings.getString(messages, "backup.timerange.warning.start"),
					LocalizedStrings.getString(messages, "error"), JOptionPane.ERROR_MESSAGE);
				// The revert goes through getStartDay, so a sentinel start is shown as its project
				// day.
				calendar.setDate (new JulianDay (getStartDay ()).GetGregorianDate ());
			}

		} else {

			julianDate = date.GetJulianDay ();
			// A stop date is accepted only between the resolved start day and today, both ends
			// included.
			if ((julianDate >= getStartDay ()) && (julianDate <= todayDate.GetJulianDay ()))
				stopDay = date.GetJulianDay ();
			else {
				JOptionPane.showMessageDialog (null,
					LocalizedStrings.getString(messages, "backup.timerange.warning.stop"),
					LocalizedStrings.getString(messages, "error"), JOptionPane.ERROR_MESSAGE);
				calendar.setDate (new JulianDay (getStopDay ()).GetGregorianDate ());
			}
		}
	}

	/**
	 * A ComboBoxModel backed by a Vector.
	 */
	protected static class VectorComboModel implements ComboBoxModel {
		public Vector items;
		private Object selectedItem;

		public VectorComboModel (Vector items) {
			this.items = items;
		}

		public Object getSelectedItem () {
			return selectedItem;
		}

		public void setSelectedItem (Object anItem) {
			// An item not found in the vector by equals clears the selection to null, and the null
			// checks in the panel and renderer then skip it.
			selectedItem = (items.indexOf (anItem) > -1 ? anItem : null);
		}

		public int getSize () {
			return items.size ();
		}

		public Object getElementAt (int index) {
			return items.elementAt (index);
		}

		public void addListDataListener (ListDataListener l) {}
		public void removeListDataListener (ListDataListener l) {}
	}

	/**
	 * Turns the Integer items into text: each sentinel gets its own label, and every other value
	 * shows the custom-selection label. The three-string constructor lets a caller replace these
	 * labels.
	 */
	protected static class DateComboBoxRenderer extends DefaultListCellRenderer {

		private String mDefaultRangeStartStr;
		private String mDefaultRangeStopStr;
		private String mDefaultCustomRangeStr;

		public DateComboBoxRenderer () {
			this (DatePanel.DEFAULT_START_TEXT, DatePanel.DEFAULT_STOP_TEXT, DatePanel.DEFAULT_CUSTOM_TEXT);
		}

		public DateComboBoxRenderer (String defaultRangeStartStr, String defaultRangeStopStr, String defaultCustomRangeStr) {
			mDefaultRangeStartStr = defaultRangeStartStr;
			mDefaultRangeStopStr = defaultRangeStopStr;
			mDefaultCustomRangeStr = defaultCustomRangeStr;
		}

		public Component getListCellRendererComponent (JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {

			Integer selectedElement = (Integer)value;
			// A null value returns the renderer still holding whatever text it last had.
			if (selectedElement == null)
				return this;
			int selectedItem = selectedElement.intValue ();

			if (selectedItem == START_RANGE) {
				setText (mDefaultRangeStartStr);

			} else if (selectedItem == STOP_RANGE) {
				setText (mDefaultRangeStopStr);

			} else {
				setText (mDefaultCustomRangeStr);
			}

			// Colors are copied from the list here because the superclass renderer method is never
			// called.
			if (isSelected) {
				setBackground (list.getSelectionBackground ());
				setForeground (list.getSelectionForeground ());
			} else {
				setBackground (list.getBackground ());
				setForeground (list.getForeground ());
			}

			return this;
		}
	}

	/**
	 * Provides custom glue code for a JComboBox in order
	 * to validate the specified date range and update the panel.
	 */
	protected class ComboItemListener implements ItemListener {

		private JComboBox combo;

		/**
		 * Constructs a combo item listener for the desired JComboBox.
		 */
		public ComboItemListener (JComboBox combo) {
			this.combo = combo;

			if (this.combo == null)
				throw new IllegalArgumentException ("The combo box cannot be null!");
		}

		/**
		 * Returns early while the matching active flag is off. It also drops DESELECTED events,
		 * which JComboBox sends for the old item alongside SELECTED for the new one.
		 */
		public void itemStateChanged (ItemEvent e) {

			if (e.getSource ().equals (startCombo))
				if (startListenerActive == false)
					return;

			if (e.getSource ().equals (stopCombo))
				if (stopListenerActive == false)
					return;

			if (e.getStateChange () != ItemEvent.SELECTED)
				return;

			Integer selectedElement = (Integer)combo.getSelectedItem ();

			if (selectedElement == null)
				return;

			int selectedItem = selectedElement.intValue ();

			// A sentinel choice is stored in startDay or stopDay and disables the calendar. A
			// start sentinel is first checked against the current stopDay, and if rejected the
			// method returns before anything else changes.
			if ((selectedItem == START_RANGE) || (selectedItem == STOP_RANGE)) {

				if (combo.equals (startCombo)) {

					if (!isValidRange (selectedItem, stopDay)) {
						return;
					}

					startDay = selectedItem;

				} else if (combo.equals (stopCombo)) {

					stopDay = selectedItem;
				}

				setCalendarEnabledFor (false);

			} else {

				// A custom choice enables the calendar and clicks its drop-down button so the
				// picker opens at once.
				setCalendarEnabledFor (true);

				if (combo.equals (startCombo))
					startCalendar.getCalendarComboBoxView ().getButtonDown ().doClick ();
				else
					stopCalendar.getCalendarComboBoxView ().getButtonDown ().doClick ();
			}

			// Only accepted start choices move the rollback index.
			if (combo.equals (startCombo))
				previousStartIndex = combo.getSelectedIndex ();

			// Moves the calendars to the days the sentinel selections now resolve to.
			refreshCalendars ();
		}

		/**
		 * Resolves both days through the project and accepts when start is not after stop.
		 * Example: with last update day 2460100 and stopDay 2460050, choosing STOP_RANGE for start
		 * gives 2460100 > 2460050, so the warning shows and the combo goes back to
		 * previousStartIndex.
		 */
		private boolean isValidRange (int newStartDay, int newStopDay) {

			int testStartDay = newStartDay;
			if (testStartDay == START_RANGE)
				testStartDay = project.GetFirstUpdateDay ();
			else if (testStartDay == STOP_RANGE)
				testStartDay = project.GetLastUpdateDay ();

			int testStopDay = newStopDay;
			if (testStopDay == STOP_RANGE)
				testStopDay = project.GetLastUpdateDay ();
			else if (testStopDay == START_RANGE)
				testStopDay = project.GetFirstUpdateDay ();

			if (testStartDay <= testStopDay) {   // everything is in order, no problems

				return true;

			} else {    // display an error message and don't accept the user's new selected day

				JOptionPane.showMessageDialog (null,
					LocalizedStrings.getString(messages, "backup.timerange.warning.start"),
					LocalizedStrings.getString(messages, "error"), JOptionPane.ERROR_MESSAGE);

				// temporary disable the listener
				boolean listenerWasActive = false;
				// Clearing the flag makes the item events from the rollback selection return early
				// in itemStateChanged instead of re-entering this check. Here combo is always the
				// start combo, since only start choices call this method.
				if (startListenerActive == true) {
					listenerWasActive = true;
					startListenerActive = false;
				}

				combo.setSelectedIndex (previousStartIndex);
				// reactivate the previously disabled listener
				if (listenerWasActive == true)
					startListenerActive = !startListenerActive;

				return false;
			}
		}

		/**
		 * Picks the calendar paired with this listener's own combo.
		 */
		private void setCalendarEnabledFor (boolean enabled) {

			if (combo.equals (startCombo))
				setCalendarEnabled (startCalendar, enabled);
			else if (combo.equals (stopCombo))
				setCalendarEnabled (stopCalendar, enabled);
		}
	}
}
