/*
 * Shows a modal OK/Cancel dialog from the constructor, with two formatted fields seeded with the
 * given minimum and maximum. After it closes, callers check getResult against JOptionPane's option
 * constants and then read the edited bounds as strings.
 */
package com.evdevel.ui;

import com.evdevel.AbstractApplication;
import com.evdevel.util.LocalizedStrings;

import javax.swing.JFormattedTextField;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;

/**
 * Dialog that allows selecting a range of long values.
 */
public class LongRangeDialog {

	/**
	 * Package-visible; the getters read each field's committed value, not its raw typed text.
	 */
	JFormattedTextField minField, maxField;

	// result of the dialog
	private int result;

	/**
	 * The constructor returns only after the user closes the dialog, because showConfirmDialog is
	 * modal.
	 */
	public LongRangeDialog(long min, long max, JFrame parentFrame) {
		// create fields
		minField = new JFormattedTextField(Long.valueOf(min));
		maxField = new JFormattedTextField(Long.valueOf(max));
		// show dialog
		result = JOptionPane.showConfirmDialog(parentFrame,
				new Object[] { new JLabel(LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "min.value")), minField,
						new JLabel(LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "max.value")), maxField },
				LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "maximum.value"), JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
	}

	public String getMinValue() {
		return minField.getValue().toString();
	}

	public String getMaxValue() {
		return maxField.getValue().toString();
	}

	/**
	 * OK_OPTION means the user confirmed; CANCEL_OPTION or CLOSED_OPTION mean the dialog was
	 * dismissed.
	 */
	public int getResult() {
		return result;
	}
}
