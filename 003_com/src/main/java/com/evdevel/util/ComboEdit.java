/*
 * Serves as a combo box's editor by acting as a plain text field that selects its whole text
 * whenever an item is loaded. It also offers static helpers that copy a combo box's items into a
 * list and append a list to a combo box.
 */
package com.evdevel.util;

import java.awt.Component;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.ComboBoxEditor;
import javax.swing.JComboBox;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.plaf.metal.MetalLookAndFeel;

public class ComboEdit extends JTextField implements ComboBoxEditor {

	public ComboEdit() {
		// On Windows with any look and feel but Metal, a thin empty border replaces the default
		// one.
		if (OsDetector.isWindows() && !(UIManager.getLookAndFeel() instanceof MetalLookAndFeel)) {
			setBorder(BorderFactory.createEmptyBorder(1, 3, 1, 3));
		}
		setFocusable(true);
	}

	/**
	 * Returns the items in combo order; an empty combo yields an empty list.
	 */
	public static ArrayList GetComboContent(JComboBox theComboBox) {
		int theNoOfItems = theComboBox.getItemCount();
		ArrayList theContent = new ArrayList();

		for (int counter = 0; counter < theNoOfItems; counter++) {
			theContent.add(theComboBox.getItemAt(counter));
		}

		return theContent;
	}

	/**
	 * Does nothing if either argument is null; items are appended after any existing ones, so
	 * duplicates are kept.
	 */
	public static void AddItemsToCombo(ArrayList theItems, JComboBox theComboBox) {
		if ((theItems == null) || (theComboBox == null)) {
			return;
		}

		for (int counter = 0; counter < theItems.size(); counter++) {
			theComboBox.addItem(theItems.get(counter));
		}
	}

	/**
	 * A null item leaves the previous text. Otherwise the whole text is selected, so typing
	 * replaces it.
	 */
	public void setItem(Object str) {
		if (str != null) {
			setText(str.toString());
			SelectText();
		}
	}

	/**
	 * Returns the edited text as a String, not the object passed to setItem.
	 */
	public Object getItem() {
		return getText();
	}

	/**
	 * Collapses the selection to a caret at the end of the text.
	 */
	public void DeselectText() {
		setSelectionStart(getText().length());
		setSelectionEnd(getText().length());
	}

	public void SelectText() {
		setSelectionStart(0);
		setSelectionEnd(getText().length());
	}

	public Component getEditorComponent() {
		return this;
	}
}
