package com.evdevel.awebrank.db;

import com.evdevel.util.IntHashSet;

public class IdFilterRule {
	private int id;
	private String name;
	private boolean enabled;
	private IntHashSet included;
	private IntHashSet excluded;
	
	public IdFilterRule(String name)
	{
		// Id -1 marks a rule not yet given an id; new rules start enabled.
		this(-1, name, true);
	}
	
	public IdFilterRule(int id, String name, boolean enabled)
	{
		this(id, name, enabled, null, null);
	}

	public IdFilterRule(int id, String name, boolean enabled, IntHashSet included, IntHashSet excluded)
	{
		this.id = id;
		this.name = name;
		this.enabled = enabled;
		// Own sets are always created, so the getters never return null and callers' sets are
		// copied, not shared.
		this.included = new IntHashSet();
		this.excluded = new IntHashSet();
		
		if (included != null) {
			setIncluded(included);
		}
		if (excluded != null) {
			setExcluded(excluded);
		}
	}

	/**
	 * @return the id
	 */
	public int getId() {
		return id;
	}

	/**
	 * @param id the id to set
	 */
	public void setId(int id) {
		this.id = id;
	}

	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * @param name the name to set
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * @return the enabled
	 */
	public boolean isEnabled() {
		return enabled;
	}

	/**
	 * @param enabled the enabled to set
	 */
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	/**
	 * @param included the included to set
	 */
	public void setIncluded(int[] included) {
		this.included.clear();
		for (int i : included) {
			this.included.add(i);
		}
	}

	/**
	 * @param included the included to set
	 */
	public void setIncluded(IntHashSet included) {
		this.included.clear();
		// Copying into the existing set means later changes to the argument do not reach this
		// rule.
		for (int i : included.getKeys()) {
			this.included.add(i);
		}
	}
	
	/**
	 * Removes the id from the excluded set when included, adds it otherwise.
	 */
	public void setExcludedId(int excludedId, boolean included) {
		if (included) {
			this.excluded.remove(excludedId);
		} else {
			this.excluded.add(excludedId);
		}
	}
	/**
	 * @return the included
	 */
	public IntHashSet getIncluded() {
		return included;
	}

	/**
	 * @param excluded the excluded to set
	 */
	public void setExcluded(int[] excluded) {
		this.excluded.clear();
		for (int i : excluded) {
			this.excluded.add(i);
		}
	}

	/**
	 * @param excluded the excluded to set
	 */
	public void setExcluded(IntHashSet excluded) {
		this.excluded.clear();
		for (int i : excluded.getKeys()) {
			this.excluded.add(i);
		}
	}
	
	/**
	 * @return the excluded
	 */
	public IntHashSet getExcluded() {
		return excluded;
	}
	
	public String toString() {
		return getName();
	}
	
	/**
	 * The name is dereferenced, so a rule with a null name throws here; hashCode is not overridden
	 * to match.
	 */
	public boolean equals(Object other) {
		
		if (!(other instanceof IdFilterRule)) {
			return false;
		}
		
		IdFilterRule o = (IdFilterRule)other;
		if (	this.name.equals(o.getName())
				&& this.id == o.getId()
				&& this.enabled == o.enabled
				&& this.included.equals(o.included)
				&& this.excluded.equals(o.excluded) ) {
			
			return true;
		}
		
		return false;
	}
}
