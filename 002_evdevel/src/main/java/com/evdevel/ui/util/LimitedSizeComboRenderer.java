package com.evdevel.ui.util;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.ListCellRenderer;

/**
 * Cell renderer that ensures the text displayed for every combo item 
 * won't take more than <strong>mSize</strong> characters.
 */
public class LimitedSizeComboRenderer extends JPanel implements ListCellRenderer {

	private int mSize;
	protected JTextField mTextField;
  
  	private Object mUnderlinedItem;
  
	/**
	 * Constructor
	 * <b>size</b> must be >= 3 to know it can show at least 3 letters and 3 dots.
	 * @param size
	 */
	public LimitedSizeComboRenderer(int size) {
		this(size, null);
	}
  
  /**
   * constructor that allows us to pass an object that will be underlined
   * @param size
   * @param underlinedItem
   */
  
  public LimitedSizeComboRenderer(int size, Object underlinedItem) {
    super(new BorderLayout());
    
    // Truncation keeps mSize - 3 characters plus "...". A size below 3 would give a negative
    // substring end.
    if (size < 3) {
      throw new IllegalArgumentException("Limit size too small");
    }
    
    this.mUnderlinedItem = underlinedItem;
    
    mTextField = new JTextField();
    mTextField.setBorder(BorderFactory.createEmptyBorder(1,1,1,1));
    add(mTextField, BorderLayout.WEST);
    
    mTextField.setOpaque(false);
    mSize = size;
  }

	/**
	 * Get the component that will be displayed
	 * 
	 * @param list
	 * @param value
	 * @param index
	 * @param isSelected
	 * @param cellHasFocus
	 * @return the transformed item
	 */
	public Component getListCellRendererComponent(JList list, Object value, 
			int index, boolean isSelected, boolean cellHasFocus) {
	  
	  // Swing renders a combo's closed display cell with index -1. The underline therefore appears
	  // only in the popup list. The match uses equals, not identity.
	  if (mUnderlinedItem != null && value != null &&
	       value.equals(mUnderlinedItem) && index != -1 ) {
	    this.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, Color.LIGHT_GRAY));
	  }
	  else
	    this.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
	  
	  if (isSelected) {
		  setForeground(list.getSelectionForeground());
			mTextField.setForeground(list.getSelectionForeground());
			setBackground(list.getSelectionBackground()); 
			mTextField.setBackground(list.getSelectionBackground());
		} 
	  else {
			mTextField.setForeground(list.getForeground());
			setForeground(list.getForeground());
			mTextField.setBackground(list.getBackground());
			setBackground(list.getBackground());
		}
		
		mTextField.setMaximumSize(new Dimension(2000, 20));
		if (value != null && value.toString() != null && 
			  value.toString().length() > mSize) {
			// Worked example: with mSize 10, a 12-character text becomes its first 7 characters
			// plus "...", 10 in total. The full text goes to the tooltip.
			String text = value.toString().substring(0, mSize - 3) + "...";
			mTextField.setText(text);
			mTextField.setToolTipText(value.toString());
			this.setToolTipText(value.toString());
		} else {
			// This one panel renders every cell, so tooltips, borders and colors are reset on each
			// call. Otherwise the previous cell's state would carry over.
			mTextField.setToolTipText(null);
			this.setToolTipText(null);
			if (value != null) {
				mTextField.setText(value.toString());
			} else {
				mTextField.setText("");
			}
		}

		return this;
	}
	
}
