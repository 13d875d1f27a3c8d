package com.evdevel.awebrank.project;

import java.util.Collection;

/**
 * Import options: a kind, a size, a level and optional items.
 */
public class ImportOptions {
	
	private int			kind;
	private int			size;										;
	private int			level;
	private Collection	items;
	
	/**
	 * Shared values for the options; -1 stands for none.
	 */
	public static final int	VALUE_NONE	= -1;
	public static final int	VALUE_ONE	= 1;
	public static final int	VALUE_ZERO	= 0;
	
	/**
	 * Items stay null unless given or set later.
	 */
	public ImportOptions(int kind_, int size_, int level_) {
		this(kind_, size_, level_, null);
	}
	
	public ImportOptions(int kind_, int size_, int level_, Collection items_) {
		kind = kind_;
		size = size_;
		level = level_;
		items = items_;
	}
	
	/**
	 * @param items The items to set.
	 */
	public void setItems(Collection items) {
		this.items = items;
	}
	
	/**
	 * @return Returns the kind.
	 */
	public int getKind() {
		return kind;
	}
	
	/**
	 * @param kind The kind to set.
	 */
	public void setKind(int kind) {
		this.kind = kind;
	}
	
	/**
	 * @param size The size to set.
	 */
	public void setSize(int size) {
		this.size = size;
	}
	
	/**
	 * @param level The level to set.
	 */
	public void setLevel(int level) {
		this.level = level;
	}
	
	/**
	 * @return Returns the size.
	 */
	public int getSize() {
		return size;
	}
	
	/**
	 * @return Returns the level.
	 */
	public int getLevel() {
		return level;
	}
	
	/**
	 * @return Returns the items.
	 */
	public Collection getItems() {
		return items;
	}
	
}
