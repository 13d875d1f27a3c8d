/*
 * Stores a named tree entry with its index, an expandable flag and a selection flag tied to a
 * child index; subclasses supply the parent.
 */
package com.evdevel.ui;

public abstract class AbstractTreeEntry
{
	protected String name;
	protected boolean expandable;
	protected int index;
	protected boolean selected;
	protected int childIndex;
	
	public AbstractTreeEntry(String name, int index, int childIndex, boolean selected, boolean expandable)
	{
		this.name = name;
		this.index = index;
		// An entry created unselected starts with child index -1 whatever value was passed; a
		// selected one keeps the given index.
		if (!selected)
		{
			this.childIndex = -1;
		}
		else
		{
			this.childIndex = childIndex;
		}
		this.selected = selected;
		this.expandable = expandable;
	}

	public abstract AbstractTreeEntry getParent();

	
	public final boolean isExpandable()
	{
		return expandable;
	}

	public boolean isSelected()
	{
		return selected;
	}

	public void setSelected(boolean selected)
	{
		// Deselecting resets the child index to -1, but selecting leaves it as is, so
		// setChildIndex must supply a new one.
		if (!selected)
			this.childIndex = -1;

		this.selected = selected;

	}

	public String getName()
	{
		return this.name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public int getChildIndex()
	{
		return childIndex;
	}

	public void setChildIndex(int index)
	{
		this.childIndex = index;
	}

	public int getIndex()
	{
		return index;
	}
}
