package com.evdevel.ui;

/**
 * Represents a choice of the search options popup menu.
 */
public abstract class AbstractSearchOptions{

	/**
	 * Protected so that only subclasses create options; no state is kept here.
	 */
	protected AbstractSearchOptions(){
	}
	
	/**
	 * Initialize a text based search option component.
	 * @param editorIndex the index of the text field to be filled in.
	 * @param content the content to be flushed inside the text field.
	 */
	public abstract void setValue(int editorIndex, String content);
	
	/**
	 * Determines the reading access of the component which contributes to the search option.
	 * @return <code>true</code> if the read access is granted, <code>false</code> otherwise.
	 */
	public abstract boolean isVisible();
	
	/**
	 * Determines the writing access over a search option.
	 * @return <code>true</code> if the editing is possible.
	 */
	public abstract boolean isEditable();
	
	/**
	 * Determine the state of the search option item.
	 * @return <code>true</code> if the search option items is
	 * selected, <code>false</code> otherwise.
	 */
	public abstract boolean isSelected();
	
	/**
	 * @return <code>true</code> if this element is the default choice.
	 */
	public abstract boolean isDefault();
	
}
