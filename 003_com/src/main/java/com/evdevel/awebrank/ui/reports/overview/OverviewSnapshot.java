package com.evdevel.awebrank.ui.reports.overview;

import com.evdevel.awebrank.db.DomainRow;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Vector;

/**
 * Result of one load, holding the items, their keys, the summary row (totals of the shown cells) and two row lists. It counts
 * as loaded from the moment it is built.
 */
public class OverviewSnapshot {
	private AbstractList items;

	private boolean loaded;

	private ArrayList keys;
	private DomainRow source;
	private Vector firstList;
	private Vector secondList;

	public OverviewSnapshot(AbstractList items, ArrayList keys, DomainRow rowSource, Vector list1, Vector list2) {
		this.items = items;
		this.keys = keys;
		this.loaded = true;
		this.source = rowSource;

		this.firstList = list1;
		this.secondList = list2;
	}

	public AbstractList getItems() {
		return this.items;
	}

	public void setItems(ArrayList items) {
		this.items = items;
	}

	public ArrayList getKeys() {
		return this.keys;
	}

	public void setKeys(ArrayList keys) {
		this.keys = keys;
	}

	public boolean isLoaded() {
		return this.loaded;
	}

	public void setSource(DomainRow source) {
		this.source = source;
	}

	public DomainRow getSource() {
		return this.source;
	}

	public void setLoaded(boolean loaded) {
		this.loaded = loaded;
	}

	public Vector getFirstList() {
		return this.firstList;
	}

	public Vector getSecondList() {
		return this.secondList;
	}
}
