package com.evdevel.ui;

import com.evdevel.AbstractApplication;
import com.evdevel.data.DateEntry;
import com.evdevel.data.TypedValues;
import com.evdevel.util.LocalizedStrings;
import com.evdevel.util.OsDetector;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.Collections;
import java.util.Comparator;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.ComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.ListDataListener;

/**
 * Panel with two date combo boxes: a date and a date to compare it to.
 */
public abstract class DateComparePanel extends AbstractDatePanel {
	/**
	 * Marker meaning "no date"; compared by compareTo and equals, and added to the combo models as
	 * a real entry.
	 */
	public static final DateEntry NO_DATE = new DateEntry(-1, false);
	protected boolean loaded;
	protected DateEntry selectedDate = NO_DATE;
	protected DateEntry compareDate = NO_DATE;
	protected boolean pendingSelection = false;
	private ResourceBundle resources;
	/**
	 * While false, combo selection events are ignored so models can be swapped without firing date
	 * changes.
	 */
	protected boolean listening = true;

	protected JComboBox dateCombo;
	protected DateComboBoxModel dateModel;

	protected JComboBox compareCombo;
	protected DateComboBoxModel compareModel;

	private ItemListener dateListener;
	private ItemListener compareListener;

	public DateComparePanel(AbstractSettingsPanel owner) {
		super(owner);
		resources = AbstractApplication.getResourceBundle();
	}

	/**
	 * Returns true if the panel has been loaded.
	 * 
	 * @return true if the panel has been loaded
	 */
	public boolean isLoaded() {
		return loaded;
	}

	/**
	 * Returns the date selected in the date combo box.
	 * 
	 * @return a date entry representing the date that was selected
	 */
	public DateEntry getSelectedDate() {
		return selectedDate;
	}

	/**
	 * Returns the date selected in the compare combo box.
	 * 
	 * @return the date selected in the compare combo box.
	 */
	public DateEntry getCompareDate() {
		return compareDate;
	}

	/**
	 * The combos exist only after buildPanel; before that this does nothing.
	 */
	protected void repaintCombos() {
		if (dateCombo == null || compareCombo == null)
			return;

		// force repaint of the combo box contents
		dateCombo.repaint();
		compareCombo.repaint();
	}

	/**
	 * Constructs the graphical representation.
	 */
	@Override
	protected void buildPanel() {

		// the main panel
		panel = new JPanel(new WrapLayout(FlowLayout.RIGHT, 5, 2));

		// date combo
		dateModel = new DateComboBoxModel(null, false, true);
		dateCombo = new JCombo(dateModel);
		dateCombo.addKeyListener(new RepaintOnKeyListener(dateCombo));

		// compare combo
		compareModel = new DateComboBoxModel(null, true, true);
		compareCombo = new JCombo(compareModel);
		compareCombo.addKeyListener(new RepaintOnKeyListener(compareCombo));

		// combos are not focusable on Vista
		if (OsDetector.isVista()) {
			dateCombo.setFocusable(false);
			compareCombo.setFocusable(false);
		}

		// labels and panels
		JPanel compareToPanel = new JPanel(new BorderLayout());
		compareToPanel.add(new JLabel(LocalizedStrings.getString(resources, "compare.to")), BorderLayout.WEST);
		compareToPanel.add(compareCombo, BorderLayout.EAST);
		JPanel dateLabelPanel = new JPanel(new BorderLayout());
		dateLabelPanel.add(new JLabel(LocalizedStrings.getString(resources, "date") + ":"), BorderLayout.WEST);
		dateLabelPanel.add(dateCombo, BorderLayout.EAST);

		// add widgets
		panel.add(compareToPanel);
		panel.add(dateLabelPanel);

		// add listener to date model
		dateListener = new ItemListener() {
			public void itemStateChanged(ItemEvent ie) {
				// Reacts only to SELECTED so a single change does not fire twice with its
				// DESELECTED event.
				if (ie.getStateChange() == ItemEvent.SELECTED && listening) {
					// get the new date selected
					DateEntry de = (DateEntry) dateCombo.getSelectedItem();
					selectedDate = (de == null ? NO_DATE : de);

					// update the compare combo box
					updateCompareCombo();
				}
			}
		};

		// add listener to compare model
		compareListener = new ItemListener() {
			public void itemStateChanged(ItemEvent ie) {
				if (ie.getStateChange() == ItemEvent.SELECTED && listening) {
					// Never true here; the enclosing condition already checked listening.
					if (!listening)
						return;

					onCompareSelected();
				}
			}
		};

		// add listeners to models
		dateCombo.addItemListener(dateListener);
		compareCombo.addItemListener(compareListener);
	}

	/**
	 * Called when an item is selected in the compare combo box.
	 */
	protected void onCompareSelected() {
		// get the new compare date
		DateEntry de = (DateEntry) compareCombo.getSelectedItem();
		compareDate = (de == null ? NO_DATE : de);

		// fire date change
		fireDateChanged();
	}

	/**
	 * Fires events when combo items are selected.
	 */
	private void fireDateChanged() {
		if (listening) {
			// Compare date goes in the first slot and selected date in the second; receivers
			// depend on that order.
			TypedValues values = new TypedValues(0);
			values.setSecondObject(selectedDate);
			values.setFirstObject(compareDate);
			changeDateInput(values);
		}
	}

	/**
	 * Lets clients set the listening state of the component
	 * 
	 * @param listening: boolean specifying listening state
	 */
	public void setListening(boolean listening) {
		this.listening = listening;
	}

	/**
	 * Sets dates in the date pane
	 * 
	 * @param dates: a vector containing the dates
	 */
	public synchronized void setDates(Vector dates) {
		// Despite its name this becomes true when the dates differ from the current model or the
		// model only held NO_DATE.
		boolean equalDates = false;

		// Marked loaded even when the combos are not built yet and the dates are dropped.
		if (!loaded)
			loaded = true;

		if (dateCombo == null || compareCombo == null)
			return;

		// Listening is off until the new model and its selection are in place, so setModel emits
		// no partial events.
		listening = false;

		// sort in descending order
		if (dates != null) {
			// Sorts the caller's vector in place, newest first, so index 0 is the latest date.
			Collections.sort(dates, new DescendingComparator());
		}

		// check if dates differ from the existing dates
		if (dateModel != null && dateModel.items != null) {
			if (dateModel.items.contains(NO_DATE) || dates == null || !(dateModel.items.containsAll(dates)) || !(dates.containsAll(dateModel.items))) {
				equalDates = true;
			}
		}

		// update the combo box
		dateModel = new DateComboBoxModel(dates, false, true);
		dateCombo.setModel(dateModel);

		// check if no date was selected yet
		if (selectedDate.compareTo(NO_DATE) == 0) {
			Vector listItems = dateModel.items;
			if (listItems == null || listItems.size() == 0) {
				// select nothing
				dateCombo.setSelectedIndex(-1);
			} else {
				selectedDate = (DateEntry) listItems.elementAt(0);
				dateCombo.setSelectedItem(selectedDate);
			}
		} else {

			if (equalDates) {
				// A selection requested via setSelectedDate survives a list change only if it is
				// still in the new list.
				if (pendingSelection && selectedDate.compareTo(NO_DATE) != 0 && dateModel.items.contains(selectedDate)) {
					// restore selection
					dateCombo.setSelectedItem(selectedDate);
				} else {
					// reset selected combo box item to the first item in the list
					dateCombo.setSelectedIndex((dateCombo.getItemCount() > 0) ? 0 : -1);
					selectedDate = (dateCombo.getItemCount() > 0) ? (DateEntry) dateCombo.getSelectedItem() : selectedDate;
				}
			} else {
				dateCombo.setSelectedItem(selectedDate);
			}
		}

		// update selected date
		Object selectedItem = dateCombo.getSelectedItem();
		// Reads back the combo because the model turns unknown items into null, which becomes
		// NO_DATE here.
		selectedDate = (selectedItem == null ? NO_DATE : (DateEntry) selectedItem);

		pendingSelection = false;
		listening = true;

		// update compare paths
		updateCompareCombo();
	}

	public boolean isNoDateSelected() {
		// True only when the no-date marker is the selected item; a null selection gives false.
		return NO_DATE.equals(dateCombo.getSelectedItem());
	}

	/**
	 * Allows clients to set the date in the project date combo box
	 * 
	 * @param date: date entry specifying the date to be set
	 */
	public void setSelectedDate(DateEntry date, boolean update) {
		// Stored even if the date is not in the combo; setDates later restores it while
		// pendingSelection is set.
		selectedDate = (date == null ? NO_DATE : date);
		dateCombo.setSelectedItem(selectedDate);
		pendingSelection = true;
	}

	/**
	 * Allows clients to set the date in the compare combo box
	 * 
	 * @param date: date entry specifying the date to be set
	 */
	public void setCompareDate(DateEntry date, boolean update) {
		compareDate = (date == null ? NO_DATE : date);
		compareCombo.setSelectedItem(compareDate);
		pendingSelection = true;
	}

	/**
	 * Resets panel
	 */
	public void reset2() {
		selectedDate = NO_DATE;
		compareDate = NO_DATE;
		pendingSelection = false;
	}

	/**
	 * Finds an element and returns the elements after it.
	 */
	protected Vector tailFrom(Vector list, Object value) {
		// Null means the value is absent; an empty vector means it was the last element.
		if (list == null || list.size() == 0 || (!list.contains(value))) {
			return null;
		}

		Vector tail = new Vector();
		boolean found = false;
		int listSize = list.size();
		int i = 0;

		while (i < listSize && !found) {
			if (((list.get(i)).equals(value))) {
				found = true;
			}
			i++;
		}

		if (found) {
			// i already points one past the match, so the value itself is excluded: for [5,4,3]
			// and 4 the tail is [3].
			int n = i;
			for (int j = n; j < listSize; j++) {
				tail.add(list.get(j));
			}
		}

		return tail;
	}

	/**
	 * Updates the compare combo box based on the date selected in the date combo box.
	 */
	public void updateCompareCombo() {
		// Nothing to compare against yet, so the compare combo keeps its old contents and no event
		// fires.
		if (dateModel.items == null || dateModel.items.size() == 0)
			return;

		listening = false;

		// get vector contents
		Vector matching = selectedDate.equals(NO_DATE) ? null : tailFrom(dateModel.items, selectedDate);

		if (matching == null || matching.size() == 0) {
			if (matching == null) {
				matching = new Vector();
			}
			// NO_DATE is added so the compare combo is never empty and index 0 is always
			// selectable.
			if (!matching.contains(NO_DATE)) {
				matching.add(NO_DATE);
			}

			// update compare combo box
			compareModel = new DateComboBoxModel(matching, true, false);
			compareCombo.setModel(compareModel);
			compareCombo.setSelectedIndex(0);
		} else {
			// update compare combo box
			compareModel = new DateComboBoxModel(matching, true, false);
			compareCombo.setModel(compareModel);
			compareCombo.setSelectedIndex(0);
		}

		Object selectedItem = compareCombo.getSelectedItem();
		compareDate = (selectedItem == null ? NO_DATE : (DateEntry) selectedItem);
		listening = true;
		// Fires once after both combos are settled, not from the item listeners.
		fireDateChanged();
	}

	/** Repaints a combo box */
	static class RepaintOnKeyListener extends KeyAdapter {
		private JComponent component;

		public RepaintOnKeyListener(JComponent component) {
			this.component = component;
		}

		/** Repaint component on key released **/
		@Override
		public void keyReleased(KeyEvent e) {
			if (component != null)
				component.repaint();
		}
	}

	public static class AscendingComparator implements Comparator {

		public int compare(Object obj1, Object obj2) {
			DateEntry d1 = (DateEntry) obj1;
			return d1.compareTo(obj2);
		}
	}

	/**
	 * Negates compareTo to order newest first; every element must be a DateEntry or the cast
	 * fails.
	 */
	public static class DescendingComparator implements Comparator {

		public int compare(Object obj1, Object obj2) {
			DateEntry d1 = (DateEntry) obj1;
			return -d1.compareTo(obj2);
		}
	}

	/**
	 * ComboBoxModel that stores date entries and adds a "No Date" element
	 */
	public static class DateComboBoxModel implements ComboBoxModel {

		public Vector items;

		private Object selectedItem;

		/**
		 * copyVector false lets the model own and modify v. Without the flag NO_DATE is added only
		 * to an empty list; with it whenever it is missing.
		 */
		public DateComboBoxModel(Vector v, boolean addNoVersionsItem, boolean copyVector) {
			items = v == null ? new Vector() : (copyVector ? new Vector(v) : v);
			if ((!addNoVersionsItem ? items.size() == 0 : !items.contains(NO_DATE))) {
				items.add(NO_DATE);
				if (items.size() == 1) {
					selectedItem = NO_DATE;
				}
			}
		}

		public Object getSelectedItem() {
			return selectedItem;
		}

		public void setSelectedItem(Object selectedItem) {
			// Values not in the list become a null selection rather than an item outside the
			// model.
			this.selectedItem = items.indexOf(selectedItem) > -1 ? selectedItem : null;
		}

		/**
		 * Listeners are not kept, so list views learn of changes only through a new model or a
		 * repaint.
		 */
		public void addListDataListener(ListDataListener l) {

		}

		public Object getElementAt(int index) {
			return items.elementAt(index);
		}

		public int getSize() {
			return items.size();
		}

		public void removeListDataListener(ListDataListener l) {

		}
	}

}
