package com.evdevel.util;

import java.awt.Component;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.ComboBoxEditor;
import javax.swing.JComboBox;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.plaf.metal.MetalLookAndFeel;

/**
 * Class used for customizing the editing of a combo box<br>
 */
public class ComboEdit extends JTextField implements ComboBoxEditor
{
	/**
	 * Default constructor, setting an empty border when not using the Metal look and feel.
	 */
	public ComboEdit()
	{
		// The empty border is applied only on large displays under a look and feel other than
		// Metal; otherwise the text field keeps its default border.
		if(DisplayUtil.isLargeDisplay() && !(UIManager.getLookAndFeel() instanceof MetalLookAndFeel))
		{
			setBorder(BorderFactory.createEmptyBorder(1, 3, 1, 3));
		}
		setFocusable(true);
	}
	/**
	 * Gets the elements contained in the combo
	 * 
	 * @param  combo the comboBox read from
	 * @return the array of words
	 */
	public static ArrayList GetComboContent(JComboBox combo)
	{
		int i, itemCount;
		itemCount = combo.getItemCount();
		ArrayList history = new ArrayList();
		for (i = 0; i < itemCount; i++)
		{
			// Items are added as stored, in index order, so non-String items are kept as they are.
			history.add(combo.getItemAt(i));
		}
		return history;
	}
	
	/**
	 * Sets the elements contained in the given array list into the combo.<br>
	 * The elements in the array list are added to the combo<br>
	 * 
	 * @param list the array list containing the words
	 * @param combo the combo where to add the words 
	 */
	public static void AddItemsToCombo(ArrayList list, JComboBox combo)
	{
		if (list == null || combo == null)
		{
			return;
		}
		// Items are appended after any existing entries; duplicates are not filtered out.
		for (int i = 0; i < list.size(); i++)
		{
			combo.addItem(list.get(i));
		}
	}

	/**
	 * Placing both selection ends at the end of the text leaves the caret at the end with nothing
	 * selected.
	 */
	public void DeselectText()
	{
		setSelectionStart(this.getText().length());
		setSelectionEnd(this.getText().length());
	}


	public Object getItem()
	{
		return getText();
	}

	public void setItem(Object arg0)
	{
		// A null item leaves the current text unchanged instead of clearing it.
		if(arg0!=null)
		{
			setText(arg0.toString());
			// The new text is selected whole, so typing replaces it.
			SelectText();
		}
	}
	public void SelectText()
	{
		setSelectionStart(0);
		setSelectionEnd(this.getText().length());
	}

	public Component getEditorComponent()
	{
		return this;
	}

}
