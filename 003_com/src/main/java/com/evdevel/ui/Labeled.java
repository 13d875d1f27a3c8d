/*
 * Declares one accessor for an object's display label.
 */
package com.evdevel.ui;

public interface Labeled {
	String getLabel();
}
