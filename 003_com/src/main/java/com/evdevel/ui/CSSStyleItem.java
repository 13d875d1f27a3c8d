package com.evdevel.ui;

/**
 * A report CSS style offered in a combo: the style name, whose file is the name plus ".css" in the
 * styles folder.
 */
public class CSSStyleItem {

	protected String styleName;

	public CSSStyleItem(String styleName) {
		this.styleName = styleName;
	}

	public String getStyleName() {
		return styleName;
	}

	public String getCssFileName() {
		return (styleName == null) ? null : styleName + ".css";
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof CSSStyleItem)) {
			return false;
		}
		String other = ((CSSStyleItem) obj).getStyleName();
		// Compares by style name only, so a new item built from a stored name selects the matching
		// entry already in the combo.
		return (styleName == null) ? other == null : styleName.equals(other);
	}

	@Override
	public int hashCode() {
		// Hashes the same name that equals compares, so the two stay consistent; a null name
		// hashes to 0.
		return (styleName == null) ? 0 : styleName.hashCode();
	}

	@Override
	public String toString() {
		return (styleName == null) ? "" : styleName;
	}
}
